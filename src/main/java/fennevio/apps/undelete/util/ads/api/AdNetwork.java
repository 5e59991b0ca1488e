/*
 * The app-wide side of one ad network: its identity, SDK start with consent, and the factory for
 * per-activity AdInstances. The remaining hooks default to no-ops, so a network overrides only
 * those it reacts to.
 */
package fennevio.apps.undelete.util.ads.api;

import android.app.Activity;
import android.content.Context;

/**
 * One ad network (SDK) of the app. AdsManager keeps them app-wide and asks each for an
 * AdInstance per activity, keyed by getId() (the ids the AdsConfig lists name).
 */
public interface AdNetwork {
    String getId();

    AdNetworkInfo getInfo();

    /**
     * consent: whether the user agreed to personalized ads.
     */
    void initialize(Activity activity, boolean consent);

    AdInstance createAds(Activity activity);

    default void setConsent(Activity activity, boolean consent) {
    }

    default void configure(Context context) {
    }

    default void onContextAttached(Context context) {
    }

    default void onActivityDetached(Activity activity) {
    }
}
