/*
 * Checks that a layout inflater can create ExSeekBar from its class name and an empty attribute
 * set. It also checks that with a max of 1 and a step of 0.25, the on-step value 0.75 is kept
 * exactly.
 */
package tiny.lib.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExSeekBarTest {

    @Test
    public void aLayoutInflatesTheBar() throws Exception {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .createView(ExSeekBar.class.getName(), null, Robolectric.buildAttributeSet().build());
        assertTrue(view instanceof ExSeekBar);
    }

    @Test
    public void aQuarterStepSnapsToQuarters() {
        ExSeekBar bar = new ExSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(1f);
        bar.setStep(0.25f);

        bar.setValue(0.75f);

        // A delta of 0 demands exactly 0.75, which a float holds without rounding.
        assertEquals(0.75f, bar.getValue(), 0f);
    }
}
