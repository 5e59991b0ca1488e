/*
 * Intent service that turns resume and pause scan intents into events. When an intent's action
 * matches one of the two action strings, that same string is posted through EventLogger. The
 * Companion exposes both strings through Kotlin-style accessors.
 */
package fennevio.apps.undelete.util;

import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import tiny.lib.misc.app.BaseIntentService;
import tiny.lib.misc.events.EventLogger;

public final class UndeleteService extends BaseIntentService
{
	static public final class Companion
	{
		private Companion()
		{}

		public Companion(final DefaultConstructorMarker marker)
		{
			this();
		}

		public final String getResumeScanAction()
		{
			return UndeleteService.getResumeScanAction();
		}

		public final String getPauseScanAction()
		{
			return UndeleteService.getPauseScanAction();
		}
	}

	static public final Companion Companion = new Companion( null );


	static private String resumeScanAction = "ACTION_RESUME_SCAN_BACKGROUND";
	static public final String getResumeScanAction() { return resumeScanAction; }

	static private String pauseScanAction = "ACTION_PAUSE_SCAN";
	static public final String getPauseScanAction() { return pauseScanAction; }

	@Override
	protected void handleIntent(final Intent intent)
	{
		// A null intent, or one with no action, yields null, which matches neither string, so
		// nothing is posted.
		final String action = intent != null ? intent.getAction() : null;

		// Intrinsics.areEqual tolerates null, so comparing a null action does not throw.
		if ( Intrinsics.areEqual( action, resumeScanAction ) )
		{
			EventLogger.post( resumeScanAction );
		}
		else if ( Intrinsics.areEqual( action, pauseScanAction ) )
		{
			EventLogger.post( pauseScanAction );
		}
	}
}
