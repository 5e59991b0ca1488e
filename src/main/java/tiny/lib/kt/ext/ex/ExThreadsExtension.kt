/*
 * Provides the app's threads: a cached pool of daemon threads, one looper thread started on first
 * use, and Handler subclasses bound to the main looper or any given looper. A Handler keeps a
 * table of Dispatchers keyed by message code. dispatch sends a message that carries the value, and
 * handleMessage looks up the code and calls the matching function on the handler's thread.
 */
package tiny.lib.kt.ext.ex

import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's threads: the main thread, one shared background executor, one background looper, and
 * handlers that dispatch typed values.
 */
class ExThreadsExtension {
    /**
     * Numbers the background threads, so they are named tiny-bg-1, tiny-bg-2 and so on, in the
     * order they are created.
     */
    private val count = AtomicInteger()
    /**
     * This is a cached pool, so idle threads are reused and a new one is made when none is free.
     * Daemon threads do not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool(ThreadFactory { r ->
        Thread(r, "tiny-bg-" + count.incrementAndGet()).apply { isDaemon = true }
    })
    /**
     * The HandlerThread starts on the first looper() call, and getLooper waits until its looper is
     * ready.
     */
    private val looper: Looper by lazy { HandlerThread("tiny-looper").apply { start() }.looper }

    /** The shared background executor. */
    fun executor(): ExecutorService = executor

    /** A new executor with one thread, for work that must stay on one thread. */
    fun newExecutor(): ExecutorService = Executors.newSingleThreadExecutor()

    /** Runs [block] on the shared background executor. */
    fun execute(block: () -> Unit) {
        executor.execute { block() }
    }

    /** Runs [block] now when on the main thread, otherwise posts it there. */
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else handler().post { block() }
    }

    /** The background looper (one thread). */
    fun looper(): Looper = looper

    /** A handler on the main thread. */
    fun handler(): Handler = Handler(Looper.getMainLooper())

    fun handler(looper: Looper): Handler = Handler(looper)

    /** A handler whose dispatchers hand a value to a function on the handler's thread. */
    class Handler(looper: Looper) : android.os.Handler(looper) {
        private val dispatchers = SparseArray<Dispatcher<*>>()

        // Registering a second dispatcher with the same what replaces the first, so later messages
        // with that code reach only the newer function.
        fun <T> dispatcher(what: Int = 0, f: (T) -> Unit): Dispatcher<T> {
            val d = Dispatcher(this, what, f)
            synchronized(dispatchers) { dispatchers.put(what, d) }
            return d
        }

        // A message whose what has no dispatcher is dropped. Otherwise msg.obj goes to the
        // function through an unchecked cast.
        override fun handleMessage(msg: Message) {
            val d = synchronized(dispatchers) { dispatchers.get(msg.what) }
            @Suppress("UNCHECKED_CAST")
            (d as Dispatcher<Any?>?)?.f?.invoke(msg.obj)
        }

        class Dispatcher<T>(private val handler: Handler, private val what: Int, internal val f: (T) -> Unit) {
            /** Hands [value] to the function on the handler's thread. */
            fun dispatch(value: T) {
                // For example, dispatcher(1) { s: String -> ... }.dispatch("x") queues a message
                // with what 1 and obj "x", which handleMessage hands to that function.
                handler.obtainMessage(what, value).sendToTarget()
            }
        }
    }
}
