/*
 * Checks that CustomDialogPreference has a public (Context, AttributeSet) constructor that
 * succeeds with an empty attribute set. The constructor is found by reflection, which throws
 * NoSuchMethodException if it is missing or not public.
 */
package tiny.lib.misc.preference;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogPreferenceTest {

    @Test
    public void aPreferencesFileInflatesTheDialogPreference() throws Exception {
        // A preferences XML file creates each preference through its (Context, AttributeSet) constructor.
        Preference preference = CustomDialogPreference.class.getConstructor(Context.class, AttributeSet.class)
                .newInstance(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        assertTrue(preference instanceof CustomDialogPreference);
    }
}
