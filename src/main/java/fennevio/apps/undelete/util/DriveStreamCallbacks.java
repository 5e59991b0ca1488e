/*
 * Adds an InputStream supplier to the Drive callbacks. Until a caller sets one, the supplier is
 * NullDriveStreamProvider, so invoking it yields null and consumers must handle a missing stream.
 */
package fennevio.apps.undelete.util;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DriveStreamCallbacks extends DriveCallbacks
{
	private Function0<? extends InputStream> inputStreamProvider = NullDriveStreamProvider.instance;
	public final Function0<InputStream> getInputStreamProvider()
	{
		return (Function0<InputStream>)this.inputStreamProvider;
	}

	public final void setInputStreamProvider(final Function0<? extends InputStream> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.inputStreamProvider = block;
	}


}
