package com.google.ads.consent;

/**
 * Stand-in for the Google consent SDK's consent states (the SDK is not served here).
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
