/*
 * Splits the per-activity ad object's duties into lifecycle hooks and show calls. The hooks
 * default to doing nothing, so an implementation overrides only the ones it uses; the show calls
 * report through RxJava. An interstitial or banner finishes or fails once as a Completable, a
 * rewarded video emits AdState values, and native ads come as a Maybe of cards.
 */
package fennevio.apps.undelete.util.ads.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import fennevio.apps.undelete.util.ads.view.AdCard;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;

/**
 * The ads of one network for one activity (made by AdNetwork.createAds). AdsController routes
 * the activity's lifecycle and its ad requests to these.
 */
public interface AdInstance {

    /**
     * States of a rewarded video: Success means the user earned the reward.
     */
    enum AdState {
        Loading,
        Showing,
        Success,
        Closed
    }

    AdNetwork getProvider();

    /**
     * What the logs name this instance by.
     */
    default AdNetworkInfo getCard() {
        // Asks getProvider() on every call, so each instance reports whatever getInfo() returns
        // for its network.
        return getProvider().getInfo();
    }

    default void onCreate(Activity activity, Bundle bundle) {
    }

    default void onStart(Activity activity) {
    }

    default void onResume(Activity activity) {
    }

    default void onPause(Activity activity) {
    }

    default void onStop(Activity activity) {
    }

    default void onSaveInstanceState(Activity activity, Bundle bundle) {
    }

    default void onRestoreInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * Starts loading (caching) the ads that are shown later.
     */
    void initialize(Activity activity);

    Completable showInterstitial(Activity activity);

    Completable showBanner(Activity activity, ViewGroup parent);

    Observable<AdState> showRewardedVideo(Activity activity);

    default Maybe<List<AdCard>> loadNativeAds(Activity activity) {
        // Maybe.empty completes with no value and no error, so a network without native ads yields
        // nothing.
        return Maybe.empty();
    }
}
