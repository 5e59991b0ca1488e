/*
 * Identifies the main thread and posts work to it through one Handler on the main looper, which is
 * created lazily.
 */
package tiny.lib.misc;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The main (UI) thread: which thread it is, and posting work to it.
 */
public final class MainThread {
    private static volatile Handler handler;

    private MainThread() {
    }

    public static Thread thread() {
        return Looper.getMainLooper().getThread();
    }

    private static Handler handler() {
        // The handler is created on first use, from whichever thread calls first. The volatile
        // field makes the new handler visible to other threads.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Posts the runnable to the main thread. */
    public static void post(Runnable runnable) {
        handler().post(runnable);
    }

    /** Posts the function to the main thread on behalf of owner. */
    public static void post(Object owner, final Function0<Unit> function) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                // The function runs on the main thread after the current message, even when it is
                // posted from the main thread.
                function.invoke();
            }
        });
    }
}
