/*
 * Checks that a preferences XML file can build SliderPreferenceCompat, and that a cancelled drag
 * is not saved by a later confirm. In the second test the preference sits on a screen of an empty
 * PreferenceFragment, which gives it shared preferences and lets it open its dialog. The test
 * opens the dialog, moves the bar to 30 and cancels. It then opens the dialog again and presses
 * the positive button without touching the bar.
 */
package tiny.lib.views.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tiny.lib.views.R;

@RunWith(RobolectricTestRunner.class)
public class SliderPreferenceCompatTest {

    /**
     * An empty host for the preference screen; it is public and static so the fragment manager can
     * instantiate it.
     */
    public static class SliderFragment extends PreferenceFragment {
    }

    @Test
    public void aPreferencesFileInflatesTheSlider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A preferences XML file creates each preference through its (Context, AttributeSet) constructor.
        Preference preference = SliderPreferenceCompat.class.getConstructor(Context.class, AttributeSet.class)
                .newInstance(activity, Robolectric.buildAttributeSet().build());
        assertTrue(preference instanceof SliderPreferenceCompat);
    }

    @Test
    public void aCancelledEditIsNotSavedByALaterUntouchedConfirm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceFragment fragment = new SliderFragment();
        // commitNow attaches the fragment immediately, so its preference manager is ready on the
        // next line.
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        fragment.setPreferenceScreen(screen);
        // Built with no attributes, so the key and button text are set by hand below.
        SliderPreferenceCompat slider = new SliderPreferenceCompat(activity, Robolectric.buildAttributeSet().build(), 0);
        slider.setKey("slider");
        slider.setPositiveButtonText(android.R.string.ok);
        screen.addPreference(slider);

        slider.performClick(screen);
        AlertDialog dialog = (AlertDialog) slider.getDialog();
        SeekBar seekBar = dialog.findViewById(R.id.library_seek_value);
        // Reported as a change made by the user, fromUser true, to 30.
        slider.onProgressChanged(seekBar, 30, true);
        // cancel closes the dialog without any button, so nothing is confirmed.
        dialog.cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        slider.performClick(screen);
        dialog = (AlertDialog) slider.getDialog();
        // The dialog reopens and is confirmed with the bar left as it was shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The saved value must be 100, not the cancelled 30; -1 would mean nothing was written
        // under the key.
        assertEquals(100, slider.getSharedPreferences().getInt("slider", -1));
    }
}
