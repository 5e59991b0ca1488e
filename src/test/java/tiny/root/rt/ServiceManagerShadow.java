/*
 * Keeps services added by name in a static concurrent map. getService and checkService answer from
 * that map first and fall back to Robolectric's shadow for any name not added. reset empties both
 * the map and Robolectric's own state.
 */
package tiny.root.rt;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's ServiceManager drops the services a process adds; this one keeps them, so a
 * service published by name (the storage helper's) is found by name. Robolectric does not reset a
 * shadow given in @Config: a test that needs no helper running calls reset().
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ServiceManagerShadow extends ShadowServiceManager {

    /**
     * Static, so it is shared by every thread and every test in the process until reset empties
     * it.
     */
    private static final Map<String, IBinder> added = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        // Adding the same name twice replaces the earlier binder.
        added.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = added.get(name);
        // Names not added here still resolve through Robolectric's shadow.
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder service = added.get(name);
        return service != null ? service : ShadowServiceManager.checkService(name);
    }

    public static void reset() {
        added.clear();
        ShadowServiceManager.reset();
    }
}
