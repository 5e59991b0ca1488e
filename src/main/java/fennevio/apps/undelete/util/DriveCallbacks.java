/*
 * Mutable holder for three callbacks that a caller sets before a Drive operation: start, per-file
 * with a Drive File model, and integer progress. Each starts as a shared no-op instance, so a
 * callback that was never set can be invoked without a null check.
 */
package fennevio.apps.undelete.util;

import com.google.api.services.drive.model.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
*
* Holds start, Drive file and progress callbacks, each a no-op by default.
*
*/
public class DriveCallbacks
{
	private Function0<Unit> onStart = DriveStartNoOp.instance;
	public final Function0<Unit> getOnStart()
	{
		return this.onStart;
	}

	public final void setOnStart(final Function0<Unit> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.onStart = block;
	}


	private Function1<? super File, Unit> onFile = DriveFileNoOp.instance;
	public final Function1<File, Unit> getOnFile()
	{
		// The cast narrows the stored wildcard type. Invoking the result with a File is valid
		// because the stored function accepts File or any supertype of it.
		return (Function1<File, Unit>)this.onFile;
	}

	public final void setOnFile(final Function1<? super File, Unit> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.onFile = block;
	}


	private Function1<? super Integer, Unit> onProgress = DriveProgressTickNoOp.instance;
	public final Function1<Integer, Unit> getOnProgress()
	{
		return (Function1<Integer, Unit>)this.onProgress;
	}

	public final void setOnProgress(final Function1<? super Integer, Unit> block)
	{
		Intrinsics.checkParameterIsNotNull( block, "block" );
		this.onProgress = block;
	}


}
