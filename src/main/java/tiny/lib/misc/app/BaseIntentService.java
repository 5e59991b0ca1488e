/*
 * Forwards each intent from IntentService's worker thread to handleIntent, which subclasses
 * implement. onHandleIntent is final, so every intent takes this path.
 */
package tiny.lib.misc.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * An IntentService whose intents go to {@link #handleIntent}, one at a time, on the service's
 * worker thread.
 */
public abstract class BaseIntentService extends IntentService {
    public BaseIntentService() {
        // This names the worker thread, and every subclass gets the same name.
        super("BaseIntentService");
    }

    @Override
    protected final void onHandleIntent(@Nullable Intent intent) {
        handleIntent(intent);
    }

    protected abstract void handleIntent(Intent intent);
}
