/*
 * load() ignores its argument and returns at once, so it never loads anything or throws.
 */
package tiny.lib.misc.util;

/**
 * Loads the native library a class names. The app ships no native library (its natives have Java
 * bodies), so there is nothing to load.
 */
public final class NativeLoader {
    private NativeLoader() {
    }

    public static void load(Class<?> library) {
    }
}
