package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' task listener (used with Firebase Remote Config, not served here).
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
