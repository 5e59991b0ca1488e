/*
 * Stream supplier that returns null on every invoke, giving a callbacks object a non-null provider
 * that still yields no stream.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NullStreamProvider extends Lambda implements Function0
{
	static public final NullStreamProvider instance = new NullStreamProvider();


	@Override
	final public Object invoke()
	{
		return provideNull();
	}


	NullStreamProvider()
	{
		super( 0 );
	}

	public final Void provideNull()
	{
		return null;
	}
}
