/*
 * Has no members and cannot be instantiated; only its Class object can be used.
 */
package tiny.lib.misc.util;

/**
 * Names the app's native library for {@link NativeLoader}. The app ships none: its natives have
 * Java bodies.
 */
public final class NativeLibrary {
    private NativeLibrary() {
    }
}
