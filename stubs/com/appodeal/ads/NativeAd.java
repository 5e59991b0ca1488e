package com.appodeal.ads;

/**
 * Stand-in for the Appodeal SDK's native ad (none is ever handed out here).
 */
public interface NativeAd {
    String getTitle();

    String getCallToAction();
}
