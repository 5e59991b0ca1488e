/*
 * Locates what starting a root Java process needs: the app_process binary, the app's native
 * library folder and its APK as the class path.
 */
package tiny.lib.root.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Process;

/**
 * Where the pieces of a root process started from the app are.
 */
public final class RootPaths {

    private RootPaths() {
    }

    /**
     * The app_process that matches this process's word size.
     */
    public static String defaultExecutable() {
        // Follows this process, not the device, so a 32-bit app on a 64-bit device gets
        // app_process32.
        return Process.is64Bit() ? "/system/bin/app_process64" : "/system/bin/app_process32";
    }

    /**
     * The app's native library folder.
     */
    public static String libraryPath() {
        return ActivityThread.currentApplication().getApplicationInfo().nativeLibraryDir;
    }

    /**
     * The app's APK, the class path of the root process.
     */
    public static String classPath(Context context) {
        return context.getPackageCodePath();
    }
}
