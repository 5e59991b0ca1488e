package com.appnext.appnextsdk.API;

/** Stand-in for the Appnext SDK's native ads request. */
public class AppnextAdRequest {
    public AppnextAdRequest setCount(int count) {
        return this;
    }
}
