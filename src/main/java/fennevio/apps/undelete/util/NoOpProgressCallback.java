/*
 * Default two-argument progress callback that ignores both the done count and the total.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class NoOpProgressCallback extends Lambda implements Function2
{
	static public final NoOpProgressCallback instance = new NoOpProgressCallback();


	@Override
	final public Object invoke(final Object p1, final Object p2)
	{
		// Both arguments are unboxed through Number to long, so Integer and Long values both work,
		// and a null argument throws.
		onProgress( ((Number)p1).longValue(), ((Number)p2).longValue() );
		return Unit.INSTANCE;
	}


	NoOpProgressCallback()
	{
		super( 2 );
	}

	public final void onProgress(final long done, final long total)
	{}
}
