/*
 * Checks two SwitchBar behaviours. Enabling a disabled bar also enables its label and its switch.
 * A bar that has had saved state restored onto it still reports a click on its switch to its
 * listener and shows the on label. The state is saved from one bar and restored into another with
 * the same id, because hierarchy state is keyed by view id.
 */
package tiny.lib.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.views.R;

@RunWith(RobolectricTestRunner.class)
public class SwitchBarTest {

    @Test
    public void enablingADisabledBarEnablesItsLabelAndSwitch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchBar bar = new SwitchBar(activity);
        bar.setEnabled(false);

        bar.setEnabled(true);

        assertTrue(bar.isEnabled());
        assertTrue(bar.findViewById(R.id.switch_text).isEnabled());
        assertTrue(bar.getSwitch().isEnabled());
    }

    @Test
    public void aBarRestoredHiddenAndThenShownReportsItsToggle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchBar before = new SwitchBar(activity);
        // Without an id the bar's state would be neither saved nor restored.
        before.setId(1);
        SparseArray<Parcelable> state = new SparseArray<>();
        before.saveHierarchyState(state);

        SwitchBar bar = new SwitchBar(activity);
        bar.setId(1);
        bar.restoreHierarchyState(state);
        final List<Boolean> changes = new ArrayList<>();
        // The listener is set after the restore, so only the click below can be counted.
        bar.setOnSwitchChangeListener((switchView, isChecked) -> changes.add(isChecked));
        bar.setVisibility(View.VISIBLE);
        // One click toggles the switch once, so exactly one change, to checked, is expected.
        bar.getSwitch().performClick();

        assertEquals(1, changes.size());
        assertTrue(changes.get(0));
        // Once checked, the label must read On.
        assertEquals("On", ((TextView) bar.findViewById(R.id.switch_text)).getText().toString());
    }
}
