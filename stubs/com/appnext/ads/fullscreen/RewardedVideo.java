package com.appnext.ads.fullscreen;

import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;

/**
 * Stand-in for the Appnext SDK's rewarded video: it never loads, so it never opens, never ends
 * and never grants a reward.
 */
public class RewardedVideo extends Interstitial {
    public RewardedVideo(Context context, String placementId) {
        super(context, placementId);
    }

    public void setOnAdOpenedCallback(OnAdOpened callback) {
    }

    public void setOnVideoEndedCallback(OnVideoEnded callback) {
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
    }
}
