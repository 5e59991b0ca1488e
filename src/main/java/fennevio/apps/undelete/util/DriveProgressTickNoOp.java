/*
 * Default progress callback for DriveCallbacks; it discards each tick.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DriveProgressTickNoOp extends Lambda implements Function1
{
	static public final DriveProgressTickNoOp instance = new DriveProgressTickNoOp();


	@Override
	final public Object invoke(final Object p1)
	{
		// The argument is unboxed through Number, so a null argument throws, and a Long is
		// narrowed to an int.
		onProgressTick( ((Number)p1).intValue() );
		return Unit.INSTANCE;
	}


	DriveProgressTickNoOp()
	{
		super( 1 );
	}

	public final void onProgressTick(final int done)
	{}
}
