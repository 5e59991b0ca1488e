/*
 * Progress callback that ignores the integer tick it receives.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ProgressTickNoOp extends Lambda implements Function1
{
	static public final ProgressTickNoOp instance = new ProgressTickNoOp();


	@Override
	final public Object invoke(final Object p1)
	{
		// The Number cast accepts any boxed numeric type; null or non-numeric input throws before
		// the no-op runs.
		onProgressTick( ((Number)p1).intValue() );
		return Unit.INSTANCE;
	}


	ProgressTickNoOp()
	{
		super( 1 );
	}

	public final void onProgressTick(final int done)
	{}
}
