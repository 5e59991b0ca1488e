package com.appodeal.ads;

/** Stand-in for the Appodeal SDK's native ad callbacks. */
public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);

    void onNativeFailedToLoad();

    void onNativeExpired();
}
