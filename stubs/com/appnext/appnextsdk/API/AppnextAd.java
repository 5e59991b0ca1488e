package com.appnext.appnextsdk.API;

/** Stand-in for the Appnext SDK's native ad (none is ever handed out here). */
public interface AppnextAd {
    String getAdTitle();

    String getAdDescription();

    String getImageURL();
}
