/*
 * Extends SyncCallbacks with two more replaceable blocks: one opens the InputStream to read, and
 * the other reports its length as a Long. A consumer invokes getInputStreamProvider() to obtain
 * the stream and getLengthProvider() for the size. Both setters reject null, like the inherited
 * ones.
 */
package fennevio.apps.undelete.util;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
*
* Callbacks with an input stream source and its length.
*
*/
public final class SyncStreamCallbacks extends SyncCallbacks
{
	/**
	 * The default provider returns null, so a stream is null unless setInputStreamProvider
	 * supplies one.
	 */
	private Function0<? extends InputStream> inputStreamProvider = NullStreamProvider.instance;
	public final Function0<InputStream> getInputStreamProvider()
	{
		// The cast only drops the wildcard, because a block that produces some subtype of
		// InputStream produces an InputStream.
		return (Function0<InputStream>)this.inputStreamProvider;
	}

	public final void setInputStreamProvider(final Function0<? extends InputStream> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.inputStreamProvider = block;
	}


	private Function2<? super Long, ? super Long, Unit> progressCallback = NoOpProgressCallback.instance;

	/**
	 * The default length is 0 until setLengthProvider replaces it.
	 */
	private Function0<Long> lengthProvider = ZeroLengthProvider.instance;
	/**
	 * This getter never returns null, because setLengthProvider rejects null.
	 */
	public final Function0<Long> getLengthProvider()
	{
		return this.lengthProvider;
	}

	public final void setLengthProvider(final Function0<Long> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.lengthProvider = block;
	}
}
