/*
 * Default stream supplier for DriveStreamCallbacks: every invoke returns null, so code reading the
 * stream must treat null as no input.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NullDriveStreamProvider extends Lambda implements Function0
{
	static public final NullDriveStreamProvider instance = new NullDriveStreamProvider();


	@Override
	final public Object invoke()
	{
		return provideNull();
	}


	NullDriveStreamProvider()
	{
		super( 0 );
	}

	public final Void provideNull()
	{
		return null;
	}
}
