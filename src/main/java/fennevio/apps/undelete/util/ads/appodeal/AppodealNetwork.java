/*
 * Registers the Appodeal SDK as one of the app's ad networks. It holds the app key, starts the SDK
 * at most once per instance with the caller's consent flag, and builds an AppodealAds for each
 * activity that asks. A static AdNetworkInfo describes the network, and both instances and the
 * Companion return it.
 */
package fennevio.apps.undelete.util.ads.appodeal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.Appodeal;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.api.AdNetwork;
import fennevio.apps.undelete.util.ads.api.AdNetworkInfo;

import kotlin.collections.CollectionsKt;

import java.net.URL;
import java.util.List;

public final class AppodealNetwork implements AdNetwork {
    public static final Companion Companion = new Companion();
    private static final AdNetworkInfo info;
    private final String networkName;
    /**
     * Five fixed Android permissions held in an immutable Kotlin list.
     */
    private final List<String> requiredPermissions = CollectionsKt.listOf(new String[]{Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE});
    private final String appKey;

    /**
     * Set on the first initialize call and never cleared.
     */
    private boolean initialized;

    @Override
    public String getId() {
        return this.networkName;
    }

    @Override
    public AdNetworkInfo getInfo() {
        return info;
    }

    @Override
    public void onActivityDetached(final Activity activity) {
    }

    @Override
    public void onContextAttached(final Context context) {
    }

    @Override
    public void initialize(final Activity context, final boolean consent) {
        // Only the first call reaches the SDK. A later call with a different consent value is
        // ignored.
        if (!initialized) {
            initialized = true;
            // The trigger-on-precache setting is applied before initialize, with the same 647
            // value, so it is in effect from the first load.
            Appodeal.setTriggerOnLoadedOnPrecache(647, true);
            Appodeal.initialize(context, appKey, 647, consent);
        }
    }

    @Override
    public AdInstance createAds(final Activity activity) {
        // Each call returns a new AppodealAds that reports this network as its provider.
        return new AppodealAds(this);
    }

    public AppodealNetwork(final String appKey) {
        this.appKey = appKey;
        // The id is always "apd", whatever the key.
        this.networkName = "apd";
    }

    static {
        try {
            // The URL constructor declares a checked exception that a static initializer cannot
            // throw, so any failure is rethrown unchanged through sneakyThrow.
            info = new AdNetworkInfo("appodeal", "Appodeal", new URL("https://www.appodeal.com/home/privacy-policy/"));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so the
        // original throwable propagates as it is. The return type lets callers write throw.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AdNetworkInfo getInfo() {
            return info;
        }
    }
}
