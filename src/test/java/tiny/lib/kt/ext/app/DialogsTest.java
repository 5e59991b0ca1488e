/*
 * Shows a progress dialog built with Dialogs.ProgressBuilder and checks three things: its task
 * runs off the main thread, the task can set the dialog's progress, and the dialog closes itself
 * when the task returns. AppContextHolder is set and an activity is created first. The test then
 * sleeps 10 ms and drains the main looper in turns, for up to five seconds, so updates and the
 * dismissal posted from the task thread get delivered.
 */
package tiny.lib.kt.ext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void aProgressTaskDialogRunsItsTaskOffTheMainThreadAndDismissesWhenItEnds() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        final AtomicReference<Thread> taskThread = new AtomicReference<>();
        Dialogs.ProgressBuilder builder = new Dialogs.ProgressBuilder();
        // Horizontal style gives the dialog a bar with a max and a value that getProgress can
        // report.
        builder.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        builder.setTask(progress -> {
            // Max 2 and then progress 2 leave the bar full, which is the 2 asserted below.
            progress.setMax(2);
            progress.setProgress(2);
            taskThread.set(Thread.currentThread());
            return Unit.INSTANCE;
        });

        // The dialog is found through Robolectric's record of the last dialog shown, so no other
        // dialog may be shown in between.
        new Dialogs.ProgressDialog(builder).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        long end = System.currentTimeMillis() + 5000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(dialog.isShowing());
        assertNotEquals(Looper.getMainLooper().getThread(), taskThread.get());
        // Progress set on the task thread has reached the ProgressDialog by the time it is
        // dismissed.
        assertEquals(2, ((android.app.ProgressDialog) dialog).getProgress());
    }
}
