/*
 * Robolectric tests of ImageScanActivity, the screen that searches device storage for pictures,
 * including pictures stored inside other files. The first test draws pictures with AWT, writes
 * them to external storage and checks the listed rows. It then drives selection, the save action,
 * the purchase gate, the folder chooser and the restore, comparing the restored bytes with the
 * originals. The second test feeds refused permission results back twice and checks that the
 * screen closes. setUp must run before any activity is built so AppContextHolder has the
 * application, and tearDown clears the test purchase flag so one test's licence state doesn't
 * carry into the next.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.UFolderChooserDialog;
import fennevio.apps.undelete.ui.fragments.images.ImageScanFragment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.kt.ext.app.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class ImageScanActivityTest {
    /**
     * The two permissions are granted or refused together; refuse sends its results in this same
     * order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
    }

    @After
    public void tearDown() {
        BillingProcessor.get().setPurchasedForTest(app.getString(R.string.managedItemFull), false);
    }

    /** A small picture in the given format, drawn in one color with a bar across it. */
    private static byte[] picture(String format, Color color) throws Exception {
        // A 64x48 RGB picture of one color, with a white bar over rows 20 to 27.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillRect(0, 20, 64, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format name, so an unknown
        // format fails here instead of producing an empty picture.
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    /**
     * Writes the parts back to back into one file, so a picture can follow unrelated bytes at a
     * known offset; missing parent folders are created first.
     */
    private static void write(File file, byte[]... parts) throws Exception {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * Polls for up to 30 seconds, running the main looper before each check and sleeping 10 ms
     * between checks; it returns once busy is false and fails the test otherwise.
     */
    private static void waitWhile(BooleanSupplier busy) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    private static ImageScanFragment fragment(ImageScanActivity activity) {
        // The fragment shown in mainFrame, or null until the activity adds it, which the waits
        // allow for.
        return (ImageScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    /** The listed rows, each as "file name: size at byte position". */
    private static List<String> rows(RecyclerView list) {
        // Measured and laid out by hand at 1080x5000 pixels, so every row of a short list is bound
        // as a child view; rows below 5000 pixels would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.size)).getText());
        }
        // Sorted so the comparison does not depend on the order in which the scan found the files.
        Collections.sort(rows);
        return rows;
    }

    private String foundAt(byte[] image, long position) {
        // Builds the expected size text: the short formatted length of the picture bytes, then the
        // byte offset at which it starts in its file.
        return app.getString(R.string.image_found_at, Formatter.formatShortFileSize(app, image.length), position);
    }

    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listsTheImagesInTheStorageFilesAndRestoresTheSelectedOnes() throws Exception {
        // The scan walks this storage folder, so everything written below it is in scope.
        File storage = Environment.getExternalStorageDirectory();
        byte[] jpeg = picture("jpg", Color.RED);
        byte[] png = picture("png", Color.BLUE);
        byte[] embedded = picture("jpg", Color.GREEN);
        // A text prefix repeated 20 times; the green picture is written after it, so it starts at
        // offset before.length in cache.bin.
        byte[] before = "a record of some other format; the picture follows\n".repeat(20).getBytes(StandardCharsets.US_ASCII);
        write(new File(storage, "DCIM/plain.jpg"), jpeg);
        write(new File(storage, "Pictures/pic.png"), png);
        write(new File(storage, "Android/data/cache.bin"), before, embedded);
        // A text file with no picture in it; the three expected rows prove it is not listed.
        write(new File(storage, "notes.txt"), "milk, bread, eggs and a call to the garage\n".getBytes(StandardCharsets.US_ASCII));
        // Granted before the activity starts, so the screen scans without asking for permission.
        shadowOf(app).grantPermissions(STORAGE);

        ImageScanActivity activity = Robolectric.buildActivity(ImageScanActivity.class).setup().get();
        // Done once the fragment is attached and the progress container is empty.
        waitWhile(() -> fragment(activity) == null || activity.getProgress().getChildCount() > 0);

        RecyclerView list = activity.findViewById(R.id.itemsView);
        // each with its own size: a picture that fills its whole file too
        assertEquals(Arrays.asList("cache.bin: " + foundAt(embedded, before.length), "pic.png: " + foundAt(png, 0),
                "plain.jpg: " + foundAt(jpeg, 0)), rows(list));

        // select two, restore them: unpaid, the gate offers to buy; the purchase goes through
        rowOf(list, "pic.png").performClick();
        // The second tap adds cache.bin to the selection, and the action mode must exist after
        // both taps.
        rowOf(list, "cache.bin").performClick();
        ImageScanFragment fragment = fragment(activity);
        assertNotNull(fragment.getActionMode());
        // Runs the save item of the action mode's menu as if it had been chosen.
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the gate's offer alone does not open the chooser, which the next assertion
        // checks.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("folder_chooser"));
        // Setting the test purchase flag completes the purchase; after the looper runs, the folder
        // chooser must be showing.
        BillingProcessor.get().setPurchasedForTest(app.getString(R.string.managedItemFull), true);
        shadowOf(Looper.getMainLooper()).idle();

        // The restore is expected to land in an "Undeleter" folder on storage, the folder the
        // chooser confirms with its positive button.
        File target = new File(storage, "Undeleter");
        UFolderChooserDialog chooser = (UFolderChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("folder_chooser");
        ((AlertDialog) chooser.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getRestoring stays true until the restore ends.
        waitWhile(activity::getRestoring);

        String[] restored = target.list();
        Arrays.sort(restored);
        // Each name is "restored_file_" plus the source name without its extension, plus the
        // picture's own extension: cache.bin holding a JPEG gives restored_file_cache.jpg, and
        // pic.png gives restored_file_pic.png.
        assertEquals(Arrays.asList("restored_file_cache.jpg", "restored_file_pic.png"), Arrays.asList(restored));
        // Only the embedded picture's bytes are written, without the text that preceded it in
        // cache.bin.
        assertArrayEquals(embedded, Files.readAllBytes(new File(target, "restored_file_cache.jpg").toPath()));
        assertArrayEquals(png, Files.readAllBytes(new File(target, "restored_file_pic.png").toPath()));
    }

    /** The user refuses the storage permissions on the system's request screen. */
    private static void refuse(ImageScanActivity activity) {
        // The permission request is started as an activity for result; its intent is kept so the
        // reply can be paired with it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The reply uses the permission name and result extras and marks both permissions denied,
        // in the order of STORAGE.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusingTheStoragePermissionClosesTheScreen() throws Exception {
        // Denied at first, so the activity asks for the permissions as soon as it starts.
        shadowOf(app).denyPermissions(STORAGE);
        ImageScanActivity activity = Robolectric.buildActivity(ImageScanActivity.class).setup().get();

        // refused: the first dialog only offers to ask again
        refuse(activity);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the first refusal the negative button is hidden, leaving only the retry.
        assertEquals(View.GONE, retry.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // refused again: now Cancel is offered, and it closes the screen
        refuse(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The second refusal's Cancel finishes the activity before any scan fragment has been
        // added.
        assertTrue(activity.isFinishing());
        assertNull(fragment(activity));
    }
}
