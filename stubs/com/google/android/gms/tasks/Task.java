package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (used with Firebase Remote Config, not served here).
 */
public abstract class Task<TResult> {
    public abstract boolean isSuccessful();
}
