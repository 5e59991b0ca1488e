/*
 * Base activity that applies its content layout in onCreate, keeps the list of named view builders
 * that the ViewGroupDsl fills, and gives subclasses hooks for events, fragment views and rewards.
 * ActivityEventLogger subscribes a listener to the licence and purchase events and unsubscribes it
 * when the lifecycle reaches a chosen event. onEvent, onFragmentViewCreated and rewardCallback are
 * defaults for subclasses to override.
 */
package fennevio.apps.undelete.ui.base;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.AppEvents;
import fennevio.apps.undelete.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tiny.lib.misc.app.inject.ViewDsl;
import tiny.lib.misc.app.inject.ViewInjector;
import tiny.lib.misc.events.EventLogger;

/**
 * The root of the app's activities: its layout is the one its ContentView annotation names, its
 * view properties (createView) are found by name, and it hears the app's events.
 */
public class BaseActivity extends RxAppCompatActivity implements ViewDsl.ViewGroupDsl, EventLogger.Listener {

    private final List<ViewDsl.NamedViewBuilder> builders = new ArrayList<>();

    private final ActivityEventLogger eventLogger = new ActivityEventLogger();

    @Override
    public List<ViewDsl.NamedViewBuilder> getBuilders() {
        // The same mutable list is returned every time, so builders added through the DSL stay
        // with the activity.
        return builders;
    }

    public final ActivityEventLogger getEventLogger() {
        return eventLogger;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the layout is in place before subclass code that
        // follows its own super.onCreate call.
        ViewInjector.applyContentLayout(this);
    }

    @Override
    public void onEvent(String event, Object[] args) throws RemoteException {
    }

    /** Called by a fragment of this activity once its view exists. */
    public void onFragmentViewCreated() {
    }

    /**
     * Runs action once the user watched a rewarded ad. Only an activity with ads
     * (BaseAdsActivity) can show one; here no ad is to be had and action does not run.
     */
    public void rewardCallback(Function0<Unit> action) {
        Toast.makeText(this, R.string.message_failed_to_get_ad, Toast.LENGTH_SHORT).show();
    }

    /** Subscribes a listener to the licence and purchase events until the lifecycle reaches an event. */
    public static final class ActivityEventLogger {
        public void register(final EventLogger.Listener listener, LifecycleProvider<ActivityEvent> provider, final ActivityEvent until) {
            // The listener is subscribed to both events in one call, and the same array later
            // unsubscribes it from exactly these two.
            final String[] events = {AppEvents.Companion.getLicenseEvent(), AppSettings.INSTANCE.getPurchaseAction()};
            EventLogger.subscribe(listener, events);
            // Only the first lifecycle event equal to until is taken, so the listener is
            // unsubscribed once; if that event never comes, it stays subscribed.
            provider.lifecycle().filter(e -> e == until).take(1)
                    .subscribe(e -> EventLogger.setSubscribed(listener, false, events));
        }
    }
}
