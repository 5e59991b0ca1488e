/*
 * Drives ScanActivity through whole restores on a throwaway ext4 volume built by
 * DeletedFilesVolume, whose deleted map gives each deleted file's name and original bytes. Each
 * test scans first, then restores or uploads and polls with idleUntil until the outcome shows,
 * because the copying runs off the main thread. A restore is held partway by making the first
 * target a named pipe: a write into it blocks until the test opens the pipe to read, which gives
 * the test time to abort. The purchase granted in setUp is held by a process-wide singleton, so
 * tearDown takes it back.
 */
package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.storage.DiskImages;
import static fennevio.apps.undelete.ui.DeletedFilesVolume.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.ui.base.UFolderChooserDialog;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.sync.DropboxCore;
import tiny.lib.sync.GDrive;
import tiny.root.rt.ServiceManagerShadow;

/**
 * Found files of a scanned ext4 image restored to a folder, uploaded to Drive and Dropbox, and a
 * restore cancelled; each behind the test's own purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class RestoreWizardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeletedFilesVolume disk;

    /**
     * Grants the full purchase, then builds a volume with two deleted files, photo.jpg of 3000
     * bytes and paper.pdf of 5000, which every test scans.
     */
    @Before
    public void setUp() throws Exception {
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), true);
        disk = new DeletedFilesVolume(tmp, "photo.jpg", 3000, "paper.pdf", 5000);
    }

    @After
    public void tearDown() {
        // controller is null when no activity was started; otherwise the activity is walked down
        // through pause, stop and destroy so it does not outlive the test.
        if (disk.controller != null) disk.controller.pause().stop().destroy();
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), false);
    }

    @Test
    public void restoredFilesHaveTheirBytesAndViewListsThem() throws Exception {
        ScanActivity activity = disk.scan(false);
        File out = tmp.newFolder("restored");
        restoreAllTo(activity, out);

        // The byte comparison below relies on the restore having ended, so it comes only after the
        // View button is found.
        TextView view = idleUntilFound(activity.findViewById(android.R.id.content), activity.getString(R.string.view));
        for (Map.Entry<String, byte[]> file : disk.deleted.entrySet())
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(out, file.getKey()).toPath()));

        // Clicking View starts FSListActivity with an intent that the shadow records; the test
        // builds that activity from the same intent and waits until its adapter holds both
        // restored files, paper.pdf first and photo.jpg second.
        view.performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(FSListActivity.class.getName(), list.getComponent().getClassName());
        FSListActivity fsList = Robolectric.buildActivity(FSListActivity.class, list).setup().get();
        idleUntil(() -> fsList.getAdapter().getCount() == 2);
        assertEquals("paper.pdf", fsList.getAdapter().getItem(0).getName2());
        assertEquals("photo.jpg", fsList.getAdapter().getItem(1).getName2());
    }

    /** Every file fails in a folder that cannot be written: the bar says so, with no View. */
    @Test
    public void restoreIntoAFolderThatCannotBeWrittenSaysItFailed() throws Exception {
        ScanActivity activity = disk.scan(false);
        // /proc takes no new regular files, so the write of each selected file fails.
        restoreAllTo(activity, new File("/proc"));

        View content = activity.findViewById(android.R.id.content);
        idleUntilFound(content, activity.getString(R.string.toast_text_restore_error_multiple));
        assertNull(find(content, activity.getString(R.string.toast_text_restore_success_multiple)));
        assertNull(find(content, activity.getString(R.string.view)));
    }

    /** Restore, with every found file selected, into the folder chosen in the chooser. */
    private void restoreAllTo(ScanActivity activity, File out) {
        // selectAll marks every found file and recoverSelected brings up the folder chooser; the
        // fragment is added asynchronously, so the test polls for the folder_chooser tag before
        // using it.
        disk.selectAll(activity).recoverSelected();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("folder_chooser") != null);
        UFolderChooserDialog chooser = (UFolderChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("folder_chooser");
        // The folder is handed straight to the activity's callback rather than picked in the
        // chooser's own list, and the chooser is dismissed afterwards.
        activity.onFolderChosen(chooser, out);
        chooser.dismiss();
    }

    @Test
    public void uploadsLandUnderModelAndVolumeFolders() throws Exception {
        ScanActivity activity = disk.scan(false);
        // Both uploads are expected under the device model followed by the scanned volume's path
        // name; Drive adds an Undeleter folder in front, Dropbox does not.
        String folder = Build.MODEL + "/" + activity.getVolume().getPathName();

        // Each upload is waited on until paper.pdf, the 5000-byte file, has its full length and
        // the activity no longer reports restoring, so the Dropbox upload starts only after the
        // Drive one has ended.
        disk.selectAll(activity).uploadToGdrive(activity);
        File drive = new File(GDrive.get().getRoot(), "Undeleter/" + folder);
        idleUntil(() -> new File(drive, "paper.pdf").length() == 5000 && !activity.getRestoring());

        disk.selectAll(activity).uploadToDropbox(activity);
        File dropbox = new File(DropboxCore.get().getRoot(), folder);
        idleUntil(() -> new File(dropbox, "paper.pdf").length() == 5000 && !activity.getRestoring());

        // Both copies of both files are compared byte for byte with the deleted originals.
        for (Map.Entry<String, byte[]> file : disk.deleted.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(drive, file.getKey()).toPath()));
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(dropbox, file.getKey()).toPath()));
        }
    }

    @Test
    public void cancelledRestoreStopsAndSaysSo() throws Exception {
        ScanActivity activity = disk.scan(false);
        // The first two entries of the scanner's list 0, the list behind the All tab, are the two
        // found files.
        List<FileObject> files = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            files.add(FileSystemScanner.getInstance().getSortedLists().get(0).getFirst().get(i));
        File out = tmp.newFolder("restored");
        // the first file's target is a pipe: the restore waits there until the test reads it
        File first = new File(out, files.get(0).getFileName());
        DiskImages.run(null, "mkfifo", first.getPath());

        // restoreFiles starts the copy; the pipe holds it on the first file, so the progress bar
        // is still up while the test asks to leave.
        activity.restoreFiles(out, files);
        idleUntil(() -> activity.getProgress().getChildCount() > 0);
        // confirmExit returns false while a restore runs and shows a dialog; its positive button
        // asks the restore to stop, and after the looper idles the progress message reads
        // message_aborting.
        assertFalse(activity.confirmExit());
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.message_aborting), activity.getRestoreProgress().getMessage().toString());

        // Opening the pipe to read lets the blocked write of the first file end; the restore must
        // then stop before the second file, which neither exists nor reaches the media scanner,
        // and no View button is shown.
        Files.readAllBytes(first.toPath());
        idleUntil(() -> !activity.getRestoring() && activity.getProgress().getChildCount() == 0);
        assertFalse(new File(out, files.get(1).getFileName()).exists());
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(new File(out, files.get(1).getFileName()).getAbsolutePath()));
        assertNull(find(activity.findViewById(android.R.id.content), activity.getString(R.string.view)));
    }

    /** The restore task on a folder that cannot be written: the bar says it failed, and only that. */
    @Test
    public void restoreTaskIntoAFolderThatCannotBeWrittenSaysOnlyThatItFailed() throws Exception {
        ScanActivity activity = disk.scan(false);
        // The task is built directly and invoked on the test thread; the failure text is then
        // waited for on the main looper.
        new RestoreTask(activity, found(), new File("/proc")).invoke();

        View content = activity.findViewById(android.R.id.content);
        idleUntilFound(content, activity.getString(R.string.toast_text_restore_error_multiple));
        assertNull(find(content, activity.getString(R.string.toast_text_restore_success_multiple)));
    }

    /** The restore task aborted on its first file goes no further: the second is not handed to the media scanner. */
    @Test
    public void abortedRestoreTaskStopsAtItsFile() throws Exception {
        ScanActivity activity = disk.scan(false);
        List<FileObject> files = found();
        File out = tmp.newFolder("restored");
        File first = new File(out, files.get(0).getFileName());
        DiskImages.run(null, "mkfifo", first.getPath());

        // The restoring flag is set by hand here, where the task is built directly instead of
        // through restoreFiles, and the task gets its own thread because its first write blocks on
        // the pipe while the test aborts and then reads.
        activity.setRestoring(true);
        Thread task = new Thread(() -> new RestoreTask(activity, files, out).invoke());
        task.start();
        idleUntil(() -> activity.getProgress().getChildCount() > 0);
        activity.abortRestore();
        Files.readAllBytes(first.toPath());
        // The thread must have ended and the progress row gone before the media scanner's saved
        // paths are checked for the second file.
        idleUntil(() -> !task.isAlive() && activity.getProgress().getChildCount() == 0);
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(new File(out, files.get(1).getFileName()).getAbsolutePath()));
    }

    /**
     * Returns the first two entries of the All list, both files the scan found.
     */
    private static List<FileObject> found() {
        List<FileObject> files = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            files.add(FileSystemScanner.getInstance().getSortedLists().get(0).getFirst().get(i));
        return files;
    }

    /**
     * Polls until a view with the text exists, then searches once more to return it.
     */
    private static TextView idleUntilFound(View root, String text) {
        idleUntil(() -> find(root, text) != null);
        return find(root, text);
    }

    /**
     * Depth-first search from view for the first TextView whose text has the same characters as
     * the string; contentEquals compares against the CharSequence, so styled text matches too.
     * Returns null when nothing in the tree matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
