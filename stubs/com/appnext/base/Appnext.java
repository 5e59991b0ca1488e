package com.appnext.base;

import android.content.Context;

/**
 * Stand-in for the Appnext ads SDK (not served here): starting it does nothing. No Appnext ad
 * ever loads: every load below reports an error.
 */
public final class Appnext {
    private Appnext() {
    }

    public static void init(Context context) {
    }
}
