/*
 * Default per-file callback for DriveCallbacks: it ignores the file, but onFile still throws if
 * the file is null.
 */
package fennevio.apps.undelete.util;

import com.google.api.services.drive.model.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DriveFileNoOp extends Lambda implements Function1
{
	static public final DriveFileNoOp instance = new DriveFileNoOp();


	@Override
	final public Object invoke(final Object p1)
	{
		// A non-File argument throws ClassCastException here, before onFile runs.
		onFile( (File)p1 );
		return Unit.INSTANCE;
	}


	DriveFileNoOp()
	{
		super( 1 );
	}

	public final void onFile(final File it)
	{
		Intrinsics.checkParameterIsNotNull( it, "it" );
	}
}
