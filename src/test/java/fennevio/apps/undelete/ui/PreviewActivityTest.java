/*
 * Robolectric tests of PreviewActivity opened on files found by scanning an ext4 image. makeVolume
 * runs before each test: it writes a picture, a text, a broken and a real zip, an EPUB built with
 * epublib and an MP3 made of an ID3 tag and bare frames. It packs them into an image with mke2fs,
 * deletes them all with debugfs, and lists the image in a mounts table named by a system property.
 * The scan helper opens ScanActivity and waits for a given count of found files; tap finds a named
 * row across the list tabs, clicks its thumbnail and opens the preview that click started. Both
 * helpers record their screens, and closeScreens tears them down newest first.
 */
package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.storage.DiskImages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v23Tag;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.GenericFileObject;
import fennevio.apps.undelete.storage.deep.analyzers.GifAnalyzer;
import fennevio.apps.undelete.ui.base.UFolderChooserDialog;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.svc.StorageService;
import fennevio.apps.undelete.ui.fragments.FileListFragment;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.FileSystemScanner;
import tiny.lib.billing.v3.BillingProcessor;
import tiny.root.rt.ServiceManagerShadow;

/** Previews opened from a tap on a thumbnail in the results of a scanned ext4 image. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class PreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] jpeg;
    private StorageVolume volume;
    /**
     * Newest first, because open inserts at index 0, so previews are destroyed before the scan
     * screen that started them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * An all-black picture of the given size; only its dimensions matter, and the photo test looks
     * for them as "120x80".
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** An ext4 image whose files are all deleted; a mounts table lists it. */
    @Before
    public void makeVolume() throws Exception {
        File dir = tmp.newFolder("files");
        jpeg = jpeg(120, 80);
        Files.write(new File(dir, "photo.jpg").toPath(), jpeg);
        Files.write(new File(dir, "notes.txt").toPath(), "Dear diary,\nnothing happened.".getBytes("UTF-8"));
        Files.write(new File(dir, "broken.zip").toPath(), "these bytes are no archive".getBytes("UTF-8"));
        // The entries have no content; the archive preview lists only their names, in the order
        // written.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "archive.zip")))) {
            zip.putNextEntry(new ZipEntry("one.txt"));
            zip.putNextEntry(new ZipEntry("dir/two.txt"));
        }
        Book book = new Book();
        // The cover page is added to the spine before the two sections, so the book has three
        // pages and chapter one is page 1.
        book.setCoverImage(new Resource(jpeg(60, 90), "cover.jpg"));
        book.getSpine().addResource(book.getResources().add(new Resource("<html><body><img src=\"cover.jpg\"/></body></html>".getBytes("UTF-8"), "cover.html")));
        book.addSection("One", new Resource("<html><body>Chapter one</body></html>".getBytes("UTF-8"), "one.html"));
        book.addSection("Two", new Resource("<html><body>Chapter two</body></html>".getBytes("UTF-8"), "two.html"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "book.epub"))) {
            new EpubWriter().write(book, out);
        }
        ID3v23Tag tag = new ID3v23Tag();
        tag.setTitle("Deleted song");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "song.mp3"))) {
            // The tag leads the file and holds the title the deep-scan test looks for; 40 frames
            // follow, each zero after its header bytes.
            out.write(tag.toBytes());
            for (int i = 0; i < 40; i++) {
                byte[] frame = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
                frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        File img = new File(tmp.getRoot(), "volume.img");
        // Unlike DeletedFilesVolume, the block size is left to mke2fs and the size is given as
        // "4M".
        DiskImages.run(null, "mke2fs", "-q", "-t", "ext4", "-d", dir.getPath(), img.getPath(), "4M");
        // Every file in the folder is deleted, so all six are found only as deleted entries.
        for (String name : dir.list())
            DiskImages.run(null, "debugfs", "-w", "-R", "rm /" + name, img.getPath());
        File mounts = tmp.newFile("mounts");
        Files.write(mounts.toPath(), (img.getPath() + " /mnt/test ext4 rw 0 0\n").getBytes("US-ASCII"));
        System.setProperty(StorageService.MOUNTS_SETTING, mounts.getPath());

        volume = new StorageVolume(img.getPath(), "/mnt/test", "ext4");
        // A minimum size of 0 keeps even the smallest files among the results.
        AppSettings.INSTANCE.setMinFileSize(0);
        // Licensed by default; the share test turns the licence off midway, and closeScreens
        // clears it.
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), true);
    }

    @After
    public void closeScreens() {
        // Each screen is taken through pause, stop and destroy in lifecycle order.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), false);
    }

    /**
     * Records the controller, then runs it through create, start, resume and visible with setup.
     */
    private <T extends android.app.Activity> T open(ActivityController<T> screen) {
        screens.add(0, screen);
        return screen.setup().get();
    }

    /** Runs the scan screen to its end on count found files. */
    private ScanActivity scan(boolean deep, int count) {
        // A deep scan is limited to the MP3 type; a fast scan passes null for all types.
        ScanActivity scan = open(Robolectric.buildActivity(ScanActivity.class, ScanActivity.Companion.createIntent(volume, deep, false, false,
                deep ? Collections.singletonList(FileType.MP3) : null)));
        // Waits for the first list to reach count (6 for the fast scan, 1 for the deep MP3 scan)
        // and for the progress container to empty.
        DeletedFilesVolume.idleUntil(() -> FileSystemScanner.getInstance().getSortedLists().get(0).getFirst().size() == count
                && scan.getProgress().getChildCount() == 0);
        return scan;
    }

    /** Taps the thumbnail of the row named name in a tab and opens the preview it starts. */
    private PreviewActivity tap(ScanActivity scan, String name) {
        // A one-element array, so the lambda can hand the found row out.
        View[] row = new View[1];
        DeletedFilesVolume.idleUntil(() -> {
            // Each tab's category argument picks its sorted list; the named file is scrolled into
            // view there, then looked for among the laid-out children, and the wait retries until
            // a tab shows it.
            for (Object f : scan.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof FileListFragment)) continue;
                SortedList<FileObject> files = FileSystemScanner.getInstance().getSortedLists()
                        .get(((FileListFragment) f).getArguments().getInt(FileListFragment.Companion.getCategoryKey())).getFirst();
                RecyclerView rows = ((FileListFragment) f).getView().findViewById(R.id.itemsView);
                for (int i = 0; i < files.size(); i++)
                    if (name.equals(files.get(i).getName2()))
                        rows.scrollToPosition(i);
                for (int i = 0; i < rows.getChildCount(); i++)
                    if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                        row[0] = rows.getChildAt(i);
            }
            return row[0] != null;
        });
        // The click goes to the thumbnail panel, which starts the preview.
        row[0].findViewById(R.id.imagePanel).performClick();
        // The scan screen starts the preview for a result; the test builds the preview itself from
        // that intent.
        Intent preview = shadowOf(scan).getNextStartedActivityForResult().intent;
        PreviewActivity activity = open(Robolectric.buildActivity(PreviewActivity.class, preview));
        // Loading is over when the progress view is no longer visible; the extra idle runs
        // whatever the preview posted after that.
        DeletedFilesVolume.idleUntil(() -> activity.findViewById(R.id.previewProgress).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachFoundFileOpensItsPreview() throws Exception {
        // Six files were written and all deleted, so the fast scan must find six.
        ScanActivity scan = scan(false, 6);

        // The info text includes the picture's width x height.
        assertTrue(text(tap(scan, "photo.jpg"), R.id.textOverflow).contains("120x80"));
        assertEquals("Dear diary,\nnothing happened.", text(tap(scan, "notes.txt"), R.id.textView));
        // Entry names in archive order, one per line.
        assertEquals("one.txt\ndir/two.txt", text(tap(scan, "archive.zip"), R.id.textView));

        PreviewActivity epub = tap(scan, "book.epub");
        ViewPager pages = epub.findViewById(R.id.viewPager);
        // The cover page plus two chapters.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem for the current page returns its existing fragment, whose web view holds
        // the loaded chapter.
        WebView page = ((Fragment) pages.getAdapter().instantiateItem(pages, 1)).getView().findViewById(R.id.pageView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Chapter one"));

        PreviewActivity broken = tap(scan, "broken.zip");
        // A zip that fails to open shows the no-preview text with the failure message.
        assertEquals(View.VISIBLE, broken.findViewById(R.id.noPreviewText).getVisibility());
        assertEquals(broken.getString(R.string.no_preview_failed), text(broken, R.id.noPreviewText));
    }

    @Test
    public void sharedImageStreamsItsBytesAndOtherFilesOnlyWhenLicensed() throws Exception {
        ScanActivity scan = scan(false, 6);
        PreviewActivity activity = tap(scan, "photo.jpg");
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_item_share_data).isVisible());

        // the intent the share provider hands to the app chosen
        Method model = Class.forName("android.support.v7.widget.ActivityChooserModel").getDeclaredMethod("get", Context.class, String.class);
        model.setAccessible(true);
        Object chooser = model.invoke(null, activity, "share_history.xml");
        Method getIntent = chooser.getClass().getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        Uri uri = ((Intent) getIntent.invoke(chooser)).getParcelableExtra(Intent.EXTRA_STREAM);

        // The shared URI is resolved through the content resolver and must yield the original JPEG
        // bytes unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }

        // unlicensed, a text file's share item offers the unlock instead
        BillingProcessor.get().setPurchasedForTest(activity.getString(R.string.managedItemFull), false);
        // The licence is turned off before the tap, so the new preview builds its menu unlicensed.
        menu = shadowOf(tap(scan, "notes.txt")).getOptionsMenu();
        assertFalse(menu.findItem(R.id.menu_item_share_data).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_share_fake).isVisible());
    }

    @Test
    public void deepScannedSongPlaysWithItsTitle() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The deep scan finds only the MP3 and lists it under its tag title instead of a file
        // name.
        PreviewActivity activity = tap(scan(true, 1), "Deleted song");
        assertTrue(text(activity, R.id.textOverflow).contains(activity.getString(R.string.meta_key_title) + ": Deleted song"));
    }

    /** Opened for shredding with no file to show: the shred item does nothing. */
    @Test
    public void shredWithNoFileKeepsThePreviewOpen() {
        // Only the volume and the deep-scan flag are passed, with no file.
        PreviewActivity activity = open(Robolectric.buildActivity(PreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                        .putExtra(ScanActivity.Companion.getEXTRA_VOLUME(), volume)
                        .putExtra(ScanActivity.Companion.getEXTRA_DEEP_SCAN(), true)));
        shadowOf(activity).clickMenuItem(R.id.menu_item_shred);
        shadowOf(Looper.getMainLooper()).idle();
        // The shred item is handled without closing the screen.
        assertFalse(activity.isFinishing());
    }

    /** An image found inside a file, previewed for shredding, is the same file, still shreddable, after a rotation. */
    @Test
    public void recreatedPreviewKeepsItsImageAndShred() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        File file = tmp.newFile("cache.bin");
        Files.write(file.toPath(), gif.toByteArray());
        GenericFileObject image = new GenericFileObject(file);
        // detect and analyze must both succeed, given the file, its bytes and offset 0, for the
        // GIF to count as an image found inside the generic file.
        assertTrue(new GifAnalyzer(RuntimeEnvironment.getApplication()).detect(image, gif.toByteArray(), 0)
                && new GifAnalyzer(RuntimeEnvironment.getApplication()).analyze(image, gif.toByteArray(), 0));

        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class, PreviewActivity.Companion.createIntent(image, volume, true));
        open(screen);
        // recreate rebuilds the activity as a rotation would; the new instance must still show the
        // image's display name as its subtitle.
        PreviewActivity activity = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(image.getDisplayName(), String.valueOf(activity.getSupportActionBar().getSubtitle()));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_shred).isVisible());
    }

    /** A save after an aborted upload to Drive restores the file. */
    @Test
    public void saveAfterAnAbortedUploadRestoresTheFile() throws Exception {
        PreviewActivity activity = tap(scan(false, 6), "notes.txt");
        // Starts the upload, then Back and the dialog's positive button abort it; the save only
        // runs once getRestoring is false again.
        shadowOf(activity).clickMenuItem(R.id.menu_item_upload_gdrive);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeletedFilesVolume.idleUntil(() -> !activity.getRestoring());

        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        shadowOf(Looper.getMainLooper()).idle();
        UFolderChooserDialog chooser = (UFolderChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("folder_chooser");
        File out = tmp.newFolder("restored");
        // Calls the chooser callback directly with a temporary folder instead of clicking through
        // the chooser.
        activity.onFolderChosen(chooser, out);
        chooser.dismiss();
        File restored = new File(out, "notes.txt");
        // The restored file keeps its name, notes.txt, and must hold the original text.
        DeletedFilesVolume.idleUntil(() -> restored.length() > 0);
        assertEquals("Dear diary,\nnothing happened.", new String(Files.readAllBytes(restored.toPath()), "UTF-8"));
    }
}
