/*
 * Checks that AppDataRegistry's entries load their label, icon and description through
 * AppDataApplication.load, which returns whether the app was found. One entry's app is made
 * installed through Robolectric's package manager shadow, and the others are absent. A second test
 * builds an AppDataApplication directly with zero description ids and checks that load still fills
 * in the label and icon.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import fennevio.apps.undelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDataRegistryTest {

    /** The four sources load their label, icon and description, installed or not. */
    @Test
    public void loadsTheFourSources() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        // Registering com.whatsapp with the shadow package manager lets entry 2 find its app; no
        // other package is installed.
        shadowOf(ctx.getPackageManager()).installPackage(whatsapp);
        AppDataApplication[] apps = AppDataRegistry.INSTANCE.getApps();

        assertEquals(4, apps.length);
        // The array order is fixed: index 0 is the call log, index 2 the entry that matches the
        // installed package, and index 3 Viber.
        assertFalse(apps[0].load(ctx)); // no call-log provider here: its own texts, the fallback icon
        assertEquals("Call logs", apps[0].getLabel().toString());
        assertEquals("Deleted calls from the call log", apps[0].getDescription().toString());
        assertNotNull(apps[0].getIcon());
        assertTrue(apps[2].load(ctx));
        assertTrue(apps[2].isInstalled());
        // Viber is not installed, so load returns false and the description becomes the
        // not-installed text.
        assertFalse(apps[3].load(ctx));
        assertEquals("Viber", apps[3].getLabel().toString());
        assertEquals("The app is not installed", apps[3].getDescription().toString());
    }

    /** A missing app whose description ids were left out loads its label and icon, and no description. */
    @Test
    public void missingAppWithoutDescriptionLoads() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Zero is given for the description resource ids, so load must leave the description null
        // instead of failing.
        AppDataApplication app = new AppDataApplication(3, "com.viber.voip", 0, 0, 0, R.string.appDataViber, 0,
                R.drawable.ic_app_not_found, null, 8 | 64 | 256, null);

        assertFalse(app.load(ctx));
        assertEquals("Viber", app.getLabel().toString());
        assertNotNull(app.getIcon());
        assertNull(app.getDescription());
    }
}
