/*
 * Runs a task on the executor from AppContextHolder.threads and holds its receiver only weakly.
 * Results come back from the main thread through a FutureTask, so a caller can wait on either
 * side.
 */
package tiny.lib.kt.util

import android.os.Handler
import android.os.Looper
import tiny.lib.kt.ext.app.AppContextHolder
import java.lang.ref.WeakReference
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/*
 * Background work with a hand-off back to the main thread: doAsync runs a task on the shared
 * background executor, AsyncContext.uiThread and runOnUi run a block on the main thread.
 */

/** The receiver of a [doAsync] task, held weakly. */
class AsyncContext<T>(val weakRef: WeakReference<T>) {
    /** Runs [f] with the receiver on the main thread, unless the receiver is gone. */
    fun <R> uiThread(f: (T) -> R): Future<R?> {
        // The receiver is read on the calling thread. If it has already been collected, the block
        // is skipped and the future yields null.
        val ref = weakRef.get()
        return runOnUi { if (ref != null) f(ref) else null }
    }
}

/** Runs [task] on the shared background executor; a failure goes to [exceptionHandler]. */
@JvmOverloads
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return AppContextHolder.threads.executor().submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            // Without a handler the throwable is rethrown. submit then stores it in the returned
            // future, whose get throws ExecutionException.
            if (exceptionHandler == null) throw t
            exceptionHandler(t)
        }
    }
}

/**
 * Runs [block] on the main thread: at once when called there, otherwise posted. The future gives
 * the block's result.
 */
fun <T> Any?.runOnUi(block: () -> T): Future<T> {
    val task = FutureTask<T>(block)
    // On the main thread the task runs inline, so the future is already done on return. From any
    // other thread it completes once the main looper runs it.
    if (Looper.myLooper() == Looper.getMainLooper()) task.run()
    else Handler(Looper.getMainLooper()).post(task)
    return task
}
