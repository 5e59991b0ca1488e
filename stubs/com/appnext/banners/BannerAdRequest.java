package com.appnext.banners;

/** Stand-in for the Appnext SDK's banner request. */
public class BannerAdRequest {
}
