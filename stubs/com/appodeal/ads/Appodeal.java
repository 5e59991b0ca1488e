package com.appodeal.ads;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Appodeal ads SDK (not served here). No ad ever loads: isLoaded is false, no
 * native ad is available, and a request to show a banner, a rewarded video or to cache an
 * interstitial reports "failed to load" to the callbacks set, so no reward is ever granted.
 */
public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;
    public static final int NATIVE = 512;

    private static InterstitialCallbacks interstitialCallbacks;
    private static BannerCallbacks bannerCallbacks;
    private static NativeCallbacks nativeCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    private Appodeal() {
    }

    /**
     * Starts nothing in this stub, whereas Appodeal's initialize begins caching the ad types it is
     * given.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
    }

    public static void setTriggerOnLoadedOnPrecache(int adTypes, boolean trigger) {
    }

    public static void cache(Activity activity, int adTypes) {
        if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null)
            interstitialCallbacks.onInterstitialFailedToLoad();
        if ((adTypes & BANNER) != 0 && bannerCallbacks != null)
            bannerCallbacks.onBannerFailedToLoad();
    }

    /**
     * Always returns false here, unlike Appodeal, whose show returns true when the ad is actually
     * shown.
     */
    public static boolean show(Activity activity, int adTypes) {
        if ((adTypes & (BANNER | BANNER_VIEW)) != 0 && bannerCallbacks != null)
            bannerCallbacks.onBannerFailedToLoad();
        if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null)
            rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
        return false;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    public static void setBannerViewId(int id) {
    }

    public static int getAvailableNativeAdsCount() {
        return 0;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return Collections.emptyList();
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }
}
