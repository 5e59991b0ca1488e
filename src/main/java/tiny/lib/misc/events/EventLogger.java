/*
 * Keeps a map from event name to the listeners subscribed to that name, guarded by the map's own
 * lock. post copies the listener set under that lock and delivers on the main looper afterwards,
 * so subscribing or unsubscribing after a post does not change that delivery. logEvent only writes
 * to the log.
 */
package tiny.lib.misc.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tiny.lib.log.LogUtils;

/**
 * In-process event bus: an event posted by name reaches, on the main thread, every listener
 * subscribed to that name at the time of the post.
 */
public final class EventLogger {
    private static final String TAG = "EventLogger";
    private static final Map<String, Set<Listener>> subscribers = new HashMap<>();

    public interface Listener {
        void onEvent(String event, Object[] args) throws RemoteException;
    }

    private EventLogger() {
    }

    public static void subscribe(Listener listener, String... events) {
        setSubscribed(listener, true, events);
    }

    public static void setSubscribed(Listener listener, boolean subscribed, String... events) {
        synchronized (subscribers) {
            for (String event : events) {
                Set<Listener> set = subscribers.get(event);
                if (subscribed) {
                    if (set == null) {
                        // A LinkedHashSet keeps subscription order for delivery and ignores a
                        // listener that subscribes twice.
                        set = new LinkedHashSet<>();
                        subscribers.put(event, set);
                    }
                    set.add(listener);
                } else if (set != null) {
                    set.remove(listener);
                    // Empty sets are dropped, so the map holds only names that have listeners.
                    if (set.isEmpty()) {
                        subscribers.remove(event);
                    }
                }
            }
        }
    }

    public static void post(final String event, final Object... args) {
        final List<Listener> listeners;
        synchronized (subscribers) {
            Set<Listener> set = subscribers.get(event);
            if (set == null) {
                // With no subscribers, nothing is queued.
                return;
            }
            listeners = new ArrayList<>(set);
        }
        // Delivery is always posted, even from the main thread, so listeners run after post
        // returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    try {
                        listener.onEvent(event, args);
                    } catch (RemoteException e) {
                        // A RemoteException is logged with the event name, and the remaining
                        // listeners still run.
                        LogUtils.error(TAG, "onEvent(): %s", e, event);
                    }
                }
            }
        });
    }

    /** Records an analytics event (to the log; no analytics service is attached). */
    public static void logEvent(String event, String value) {
        LogUtils.log(TAG, "event: %s = %s", event, value);
    }

    public static void logEvent(Context context, String event) {
        LogUtils.log(TAG, "event: %s", event);
    }
}
