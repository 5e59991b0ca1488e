/*
 * Reads android-namespace attributes straight from an AttributeSet, without a TypedArray, and
 * returns the given default when the set is null or lacks the attribute.
 */
package tiny.lib.views.util;

import android.util.AttributeSet;

/**
 * Reads attributes of the android namespace from an AttributeSet.
 */
public final class AttributeReader {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private AttributeReader() {
    }

    /** The resource id the attribute refers to, or the default. */
    public static int getResourceId(AttributeSet attrs, String name, int defaultValue) {
        // Gives an id only when the attribute is written as a resource reference.
        return attrs == null ? defaultValue : attrs.getAttributeResourceValue(ANDROID_NS, name, defaultValue);
    }

    /** The attribute as an int, or the default. */
    public static int getInt(AttributeSet attrs, String name, int defaultValue) {
        return attrs == null ? defaultValue : attrs.getAttributeIntValue(ANDROID_NS, name, defaultValue);
    }
}
