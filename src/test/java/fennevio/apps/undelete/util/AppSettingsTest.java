/*
 * Checks that a key package being installed raises the license event but does not leave the app
 * licensed. The test installs a bare PackageInfo in Robolectric's package manager and sends
 * ACTION_PACKAGE_ADDED directly to KeyPackageReceiver. It drains the main looper so the posted
 * event reaches the listener. It then resets LicenseHelper and polls isLicensed, draining the
 * looper each round.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.events.EventLogger;
import tiny.lib.misc.licensing.LicenseHelper;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** The key app's arrival is announced, but it licenses nothing once the key check refused it. */
    @Test
    public void installedKeyAppAloneDoesNotLicense() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicBoolean announced = new AtomicBoolean();
        // Any post of the license event sets the flag, whatever its arguments.
        EventLogger.subscribe((event, args) -> announced.set(true), AppEvents.Companion.getLicenseEvent());

        PackageInfo key = new PackageInfo();
        key.packageName = "fennevio.apps.undelete.key";
        // Only the package name is filled in, which is enough for the shadow package manager to
        // list the package as installed.
        shadowOf(app.getPackageManager()).installPackage(key);
        // Robolectric matches manifest receivers on their actions only: the receiver is named
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + key.packageName))
                .setClass(app, KeyPackageReceiver.class));
        // The broadcast and anything it posts to the main thread run only when the paused main
        // looper is drained here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(announced.get());
        // what LicenseHelper's own package receiver does (registered on an earlier test's application)
        LicenseHelper.reset();

        // the key check runs on its own thread; until it has answered the key app is trusted
        for (int i = 0; i < 250 && AppSettings.INSTANCE.isLicensed(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AppSettings.INSTANCE.isLicensed());
    }
}
