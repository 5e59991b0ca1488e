/*
 * Length supplier that returns 0 on every invoke; invoke boxes the long into a Long for Function0
 * callers.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ZeroLengthProvider extends Lambda implements Function0
{
	static public final ZeroLengthProvider instance = new ZeroLengthProvider();


	@Override
	final public Object invoke()
	{
		return provideZero();
	}


	ZeroLengthProvider()
	{
		super( 0 );
	}

	public final long provideZero()
	{
		return 0L;
	}
}
