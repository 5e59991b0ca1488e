/*
 * Stores three Kotlin function blocks behind final Java getters and setters; SyncStreamCallbacks
 * extends the holder with stream members. Work that reports start, progress and completion reads a
 * block through its getter and invokes it, and a caller replaces only the blocks it needs. The
 * fields are plain and unsynchronized, so the thread that sets a block and the thread that invokes
 * it must order those calls themselves.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
*
* Holds start, completion and progress callbacks, each a no-op by default.
*
*/
public class SyncCallbacks
{
	/**
	 * Each default is a shared stateless no-op, so no getter ever returns null and an unset
	 * callback can be invoked directly.
	 */
	private Function0<Unit> onStart = NoOpStart.instance;
	public final Function0<Unit> getOnStart()
	{
		return this.onStart;
	}

	public final void setOnStart(final Function0<Unit> block)
	{
		// The setters reject null, which keeps the non-null guarantee.
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.onStart = block;
	}


	private Function0<Unit> onComplete = NoOpComplete.instance;
	public final Function0<Unit> getOnComplete()
	{
		return this.onComplete;
	}

	public final void setOnComplete(final Function0<Unit> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.onComplete = block;
	}


	/**
	 * The wildcard lets setOnProgress accept a block typed for a supertype of Integer, such as a
	 * (Number) -> Unit.
	 */
	private Function1<? super Integer, Unit> onProgress = ProgressTickNoOp.instance;
	public final Function1<Integer, Unit> getOnProgress()
	{
		// This cast only narrows the wildcard, since a block that accepts a supertype of Integer
		// also accepts Integer.
		return (Function1<Integer, Unit>)this.onProgress;
	}

	public final void setOnProgress(final Function1<? super Integer, Unit> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.onProgress = block;
	}
}
