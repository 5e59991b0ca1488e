/*
 * Hands out one shared factory that builds layout parameters filling the parent in both
 * directions, for views added without their own.
 */
package tiny.lib.misc.layout;

import android.view.ViewGroup;

/**
 * Layout parameters for views added without any.
 */
public final class LayoutParamsFactory {
    private static final LayoutParamsFactory instance = new LayoutParamsFactory();

    private LayoutParamsFactory() {
    }

    public static LayoutParamsFactory getInstance() {
        return instance;
    }

    /** Parameters filling the parent. */
    public ViewGroup.LayoutParams createDefault() {
        // Each call builds a new object, so a caller can change its copy without touching other
        // views.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
