package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (not served here): reports are accepted and sent nowhere.
 */
public final class Crashlytics {
    private Crashlytics() {
    }

    public static void setString(String key, String value) {
    }

    public static void logException(Throwable throwable) {
    }
}
