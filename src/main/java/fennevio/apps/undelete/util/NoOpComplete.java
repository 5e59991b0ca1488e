/*
 * Do-nothing completion callback whose invoke returns Unit, giving a Function0 completion slot a
 * non-null default.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpComplete extends Lambda implements Function0
{
	static public final NoOpComplete instance = new NoOpComplete();


	@Override
	final public Object invoke()
	{
		noop();
		return Unit.INSTANCE;
	}


	NoOpComplete()
	{
		super( 0 );
	}

	public final void noop()
	{}
}
