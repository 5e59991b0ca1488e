/*
 * Checks whether code runs on the Android main thread by comparing the current thread with the
 * main Looper's thread, logging a warning on mismatch without throwing.
 */
package fennevio.apps.undelete.util.ads.threading;

import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UiThreadChecker {
    public static final UiThreadChecker INSTANCE = new UiThreadChecker();

    private static final Logger log = LoggerFactory.getLogger(UiThreadChecker.class);

    private UiThreadChecker() {
    }

    public final void ensureUiThread() {
        Looper uiLooper = Looper.getMainLooper();
        Thread uiThread = uiLooper.getThread();

        Thread currentThread = Thread.currentThread();

        if (!Intrinsics.areEqual(uiThread, currentThread)) {
            log.warn("ensureUiThread(): Failed!");
        }
    }
}
