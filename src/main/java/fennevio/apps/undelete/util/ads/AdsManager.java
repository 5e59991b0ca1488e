/*
 * Owns the app's ad networks and the state that must outlive a single activity, and builds one
 * AdsController per activity over them. preload starts every network with the consent stored so
 * far, which is false if setPersonalizedAds has not run. A later setPersonalizedAds reaches
 * running networks through setConsent. Each controller gets this manager back, so it can read and
 * update the interstitial time shared by all activities.
 */
package fennevio.apps.undelete.util.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.api.AdNetwork;
import fennevio.apps.undelete.util.ads.appnext.AppnextAdProvider;
import fennevio.apps.undelete.util.ads.appodeal.AppodealNetwork;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.LazyKt;

/**
 * App-wide (one instance, from Injekt): the app's ad networks, the ads configuration, the consent
 * given to the networks and the times of the last ad load and interstitial (elapsedRealtime, ms).
 */
public final class AdsManager {
    private final List<AdNetwork> networks;
    private final AdsConfigProvider configProvider;
    private boolean personalizedAds;
    private long lastInterstitialTime;
    private long lastLoadTime;

    /**
     * The app's networks (Appodeal "apd", then Appnext "an"), each tried in that order, ads on.
     */
    public AdsManager(Context context) {
        networks = Arrays.asList(new AppodealNetwork(""), new AppnextAdProvider.Builder(context).build());
        // Every ad kind tries the same two ids; the numbers are minInterval 60, minLoadInterval 0,
        // and 10 for each timeout.
        configProvider = new AdsConfigProvider(new AdsConfig(LazyKt.lazy(() -> true),
                Arrays.asList("apd", "an"), Arrays.asList("apd", "an"),
                Arrays.asList("apd", "an"), Arrays.asList("apd", "an"), 60, 0, 10, 10));
    }

    /**
     * One AdInstance per network for this activity, keyed by the network's id.
     */
    public AdsController createPresenter(Activity activity) {
        // A LinkedHashMap keeps the networks' order for the controller; if two networks had the
        // same id, only the later one's instance would remain.
        LinkedHashMap<String, AdInstance> presenters = new LinkedHashMap<>();
        for (AdNetwork network : networks) {
            presenters.put(network.getId(), network.createAds(activity));
        }
        return new AdsController(this, configProvider, activity, presenters);
    }

    public void setPersonalizedAds(Activity activity, boolean personalized) {
        personalizedAds = personalized;
        for (AdNetwork network : networks) {
            network.setConsent(activity, personalized);
        }
    }

    /**
     * Starts every network's SDK with the consent given so far.
     */
    public void preload(Activity activity) {
        for (AdNetwork network : networks) {
            network.initialize(activity, personalizedAds);
        }
        // lastLoadTime is set only here, so it stays 0 until the first preload.
        lastLoadTime = SystemClock.elapsedRealtime();
    }

    public long getLastInterstitialTime() {
        return lastInterstitialTime;
    }

    public void setLastInterstitialTime(long time) {
        lastInterstitialTime = time;
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }
}
