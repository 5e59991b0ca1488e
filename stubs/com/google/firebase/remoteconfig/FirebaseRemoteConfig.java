package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (not served here): nothing is ever fetched, so every key
 * reads as its default (false).
 */
public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** No fetched values exist to activate. */
    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(String key) {
        return false;
    }
}
