/*
 * Posts an event by name and checks that only the listener subscribed to that name receives it, on
 * the main thread, with the posted arguments. One listener joins through subscribe and the other
 * through setSubscribed. Both are removed at the end because they are registered through static
 * calls and would otherwise hear later tests' events.
 */
package tiny.lib.misc.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    @Test
    public void anEventPostedByNameReachesItsSubscriberOnlyOnTheMainThread() {
        final List<Object[]> licence = new ArrayList<>();
        final List<String> purchase = new ArrayList<>();
        EventLogger.Listener licenceListener = (event, args) -> {
            // The assertion runs inside delivery, so a call off the main looper fails the test
            // there.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            licence.add(args);
        };
        EventLogger.Listener purchaseListener = (event, args) -> purchase.add(event);
        EventLogger.subscribe(licenceListener, "license_status_changed");
        EventLogger.setSubscribed(purchaseListener, true, "purchase_state_changed");

        EventLogger.post("license_status_changed", "key");
        // Delivery waits in the main looper until it is drained here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, licence.size());
        // The one argument after the event name arrives as a one-element array.
        assertArrayEquals(new Object[]{"key"}, licence.get(0));
        assertTrue(purchase.isEmpty());
        EventLogger.setSubscribed(licenceListener, false, "license_status_changed");
        EventLogger.setSubscribed(purchaseListener, false, "purchase_state_changed");
    }
}
