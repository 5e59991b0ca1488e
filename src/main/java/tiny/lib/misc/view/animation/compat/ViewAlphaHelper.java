/*
 * Passes a view's opacity straight to View.setAlpha, where 0 is transparent and 1 is opaque.
 */
package tiny.lib.misc.view.animation.compat;

import android.view.View;

/**
 * Sets a view's opacity.
 */
public final class ViewAlphaHelper {
    private ViewAlphaHelper() {
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
