/*
 * A Kotlin one-argument function object used as the error handler for Appodeal initialization. It
 * logs the Throwable as a warning through AppodealAds' logger and returns Unit.
 */
package fennevio.apps.undelete.util.ads.appodeal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class InitErrorHandler extends Lambda implements Function1 {
    public static final InitErrorHandler INSTANCE;

    @Override
    public Object invoke(Object o) {
        logInitError((Throwable) o);
        return Unit.INSTANCE;
    }

    public final void logInitError(final Throwable err) {
        AppodealAds.getLogger().warn("Error on init()", err);
    }

    InitErrorHandler() {
        super(1);
    }

    static {
        INSTANCE = new InitErrorHandler();
    }
}
