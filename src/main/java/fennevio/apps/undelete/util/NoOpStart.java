/*
 * Do-nothing start callback; invoke returns Unit, so it can fill a Function0 start slot without
 * null checks.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpStart extends Lambda implements Function0
{
	static public final NoOpStart instance = new NoOpStart();


	@Override
	final public Object invoke()
	{
		noop();
		return Unit.INSTANCE;
	}


	NoOpStart()
	{
		super( 0 );
	}

	public final void noop()
	{}
}
