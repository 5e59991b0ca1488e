package com.appnext.banners;

import com.appnext.core.AppnextError;

/** Stand-in for the Appnext SDK's banner listener. */
public class BannerListener {
    public void onError(AppnextError error) {
    }

    public void onAdLoaded(String placementId) {
    }
}
