package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;

/**
 * Stand-in for the Appnext SDK's interstitial: it never loads; loadAd reports an error.
 */
public class Interstitial {
    protected OnAdLoaded onAdLoaded;
    protected OnAdError onAdError;

    public Interstitial(Context context, String placementId) {
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        onAdLoaded = callback;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        onAdError = callback;
    }

    /**
     * The SDK fetches an ad here; this stub never loads and only reports an error.
     */
    public void loadAd() {
        if (onAdError != null)
            onAdError.adError("No Ads");
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
        if (onAdError != null)
            onAdError.adError("Ad not loaded");
    }
}
