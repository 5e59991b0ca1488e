/*
 * Reacts to package added, changed, removed and replaced broadcasts. It checks whether the
 * affected package name is the key package and, only then, posts AppEvents' license event through
 * EventLogger.
 */
package fennevio.apps.undelete.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import tiny.lib.log.LogUtils;
import tiny.lib.misc.events.EventLogger;

/**
*
* Watches package broadcasts and posts an event when the key package is added, changed, removed or replaced.
*
*/
public final class KeyPackageReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Intrinsics.checkParameterIsNotNull( context, "context" );
		Intrinsics.checkParameterIsNotNull( intent, "intent" );
		final String action = intent.getAction();
		// Broadcasts without an action are ignored, and actions other than the four package
		// actions pass through the switch without effect.
		if ( action == null ) return;

		switch ( action )
		{
			case Intent.ACTION_PACKAGE_ADDED:
			case Intent.ACTION_PACKAGE_CHANGED:
			case Intent.ACTION_PACKAGE_REMOVED:
			case Intent.ACTION_PACKAGE_REPLACED:
				try
				{
					final Uri uri = intent.getData();
					if ( uri != null )
					{
						// A package broadcast carries a URI whose scheme-specific part is the
						// package name. Decoding it before the exact comparison handles escaped
						// characters.
						if ( "fennevio.apps.undelete.key".equals( Uri.decode( uri.getEncodedSchemeSpecificPart() ) ) )
							EventLogger.post( AppEvents.Companion.getLicenseEvent() );
					}
				}
				catch ( final Exception e )
				{
					// Any exception from reading the URI or posting the event is logged rather
					// than rethrown.
					LogUtils.logException( "safeCall", e, new Object[0] );
				}
				break;
		}
	}
}
