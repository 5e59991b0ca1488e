/*
 * Builds a real ext4 image with mke2fs and debugfs once per class and lists it in a mounts file
 * named by a system property. It then drives FileSystemScanner against that image: open the
 * volume, scan for PNG and WAV, sort, save. ServiceManagerShadow keeps the storage helper's
 * service findable by name, and forgetVolume resets it. Each test starts unlicensed with the
 * minimum file size reset. The scan and sort helpers drain the main looper because list changes
 * are delivered there. One class-wide temporary folder holds the source files, the image, the
 * mounts file and every output folder.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.DiskImages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.util.SortedList;
import android.view.LayoutInflater;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.svc.StorageService;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;
import fennevio.apps.undelete.storage.svc.aidl.StorageServiceClient;
import fennevio.apps.undelete.ui.base.ProgressHolder;
import tiny.lib.billing.v3.BillingProcessor;
import tiny.root.rt.ServiceManagerShadow;

/** A deep scan of an ext4 image through the scanner, as the scan screen runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class FileSystemScannerTest {
    /**
     * As a class rule, the folder and the image in it last for all the tests and are deleted after
     * the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are the exact bytes of files later deleted from the image; saved files are compared
     * against them byte for byte.
     */
    private static byte[] deletedWav;
    private static byte[] deletedBig;
    private static File img;
    private final FileSystemScanner scanner = FileSystemScanner.getInstance();
    /**
     * Set in unlicensed to the volume whose label equals the image path; it stays null if no
     * volume has that label.
     */
    private StorageVolume volume;

    /**
     * Fills a square of side pixels with noise seeded by side, so each size always gives the same
     * image and compression can hardly shrink it: 200 gives roughly 120 KB of pixel data, 60
     * roughly 11 KB.
     */
    private static void png(File dir, String name, int side) throws Exception {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                image.setRGB(x, y, random.nextInt());
        ImageIO.write(image, "png", new File(dir, name));
    }

    /**
     * Writes a 44-byte RIFF header for 8000 Hz mono 8-bit PCM, followed by samples data bytes, so
     * 30000 gives a 30044-byte file. The RIFF size field is 36 plus samples, the file length minus
     * its first 8 bytes.
     */
    private static byte[] wav(File dir, String name, int samples) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(samples);
        // Each data byte is its position times 7, truncated to a byte, which makes a fixed,
        // non-zero pattern.
        while (b.hasRemaining())
            b.put((byte) (b.position() * 7));
        Files.write(new File(dir, name).toPath(), b.array());
        // Returns the whole file with its header, since a recovered file must match it completely.
        return b.array();
    }

    /**
     * An ext4 image holding two PNGs, a WAV and a file of more blocks than a fast scan hands over in
     * one message, all but a PNG deleted; a mounts table lists it.
     */
    @BeforeClass
    public static void makeVolume() throws Exception {
        File dir = tmp.newFolder("files");
        png(dir, "big.png", 200);
        png(dir, "deleted.png", 60);
        deletedWav = wav(dir, "sound.wav", 30000);
        // 10300 × 1024 = 10,547,200 bytes, which is 10300 of the image's 1024-byte blocks.
        deletedBig = DiskImages.randomBytes(10300 * 1024, 3);
        Files.write(new File(dir, "big.bin").toPath(), deletedBig);
        img = new File(tmp.getRoot(), "volume.img");
        // A 16 MiB image with 1 KiB blocks, filled from the folder when it is created; the 10 MB
        // file fits with room left.
        DiskImages.run(null, "mke2fs", "-q", "-t", "ext4", "-b", "1024", "-d", dir.getPath(), img.getPath(), "16M");
        // debugfs edits the image without mounting it; rm unlinks the file and frees its inode and
        // blocks inside the image, but does not overwrite the data.
        DiskImages.run(null, "debugfs", "-w", "-R", "rm /deleted.png", img.getPath());
        DiskImages.run(null, "debugfs", "-w", "-R", "rm /sound.wav", img.getPath());
        DiskImages.run(null, "debugfs", "-w", "-R", "rm /big.bin", img.getPath());
        File mounts = tmp.newFile("mounts");
        // One line in /proc/mounts form: device, mount point, type, options, dump, pass. The
        // device is the image path, which unlicensed matches against volume labels.
        Files.write(mounts.toPath(), (img.getPath() + " /mnt/test ext4 rw 0 0\n").getBytes("US-ASCII"));
        System.setProperty(StorageService.MOUNTS_SETTING, mounts.getPath());
    }

    /** Later test classes find neither this volume nor the helper started for it. */
    @AfterClass
    public static void forgetVolume() {
        System.clearProperty(StorageService.MOUNTS_SETTING);
        // This also clears the binders the shadow kept, the helper's among them.
        ServiceManagerShadow.reset();
    }

    /** The image's volume, as the wizard hands it to the scan screen; unlicensed. */
    @Before
    public void unlicensed() throws Exception {
        // The volume is looked up again for each test; if several labels match, the last one wins.
        for (StorageVolume v : StorageServiceClient.getInstance().getVolumes())
            if (img.getPath().equals(v.getLabel()))
                volume = v;
        // Resetting the minimum file size here keeps a value left by another test from changing
        // the counts asserted below.
        AppSettings.INSTANCE.setMinFileSize(0);
        // The full-version purchase is forced off before and after each test, so only the tests
        // that switch it on see every file.
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), false);
    }

    @After
    public void forgetPurchase() {
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), false);
    }

    /**
     * Alternates draining the main looper with 10 ms sleeps for up to 500 rounds, about five
     * seconds, then fails if the flag was never set.
     */
    private static void idleUntil(AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.get());
    }

    private void scan() throws Exception {
        // All three scans run with the same boolean arguments; types holds the ordinals of the two
        // kinds the image contains, and the error callback ignores every report.
        FileSystemService fs = scanner.openVolume(volume, false);
        int[] types = {FileType.PNG.ordinal(), FileType.WAV.ordinal()};
        assertTrue(scanner.scan(fs, false, true, true, types, new ArrayList<>(), (p, m) -> kotlin.Unit.INSTANCE).getSuccess());
        // Delivers the list updates the scan posted to the main thread before anyone reads the
        // lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sort(int mode, boolean descending) throws InterruptedException {
        // Order is set before mode, then the scanner re-sorts its lists and the test waits for the
        // completion callback. Mode 1 orders by getSize2, as the size assertions below show; mode
        // 0 is used where only counts matter.
        AppSettings.INSTANCE.setSortOrder(descending ? AppSettings.INSTANCE.getDescOrder() : AppSettings.INSTANCE.getAscOrder());
        AppSettings.INSTANCE.setSortMode(mode);
        AtomicBoolean done = new AtomicBoolean();
        scanner.refreshSortedLists(() -> { done.set(true); return kotlin.Unit.INSTANCE; });
        idleUntil(done);
    }

    /**
     * Reads getSize2 of each entry in list order, for checking a sort.
     */
    private static List<Long> sizes(SortedList<FileObject> list) {
        List<Long> sizes = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            sizes.add(list.get(i).getSize2());
        return sizes;
    }

    @Test
    public void scanFillsCategoryListsInTheChosenOrderAndResorts() throws Exception {
        // Licensed, so the never-deleted big.png is listed along with the deleted files.
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), true);
        // Sort settings are applied before the scan so the lists fill in descending size order
        // from the start.
        sort(1, true);
        scan();

        // Three files pass the type filter: both PNGs and the WAV. big.bin is neither type and is
        // left out.
        SortedList<FileObject> all = scanner.getSortedLists().get(0).getFirst();
        assertEquals(3, all.size());
        assertEquals(2, scanner.getSortedLists().get(1).getFirst().size());
        assertEquals(FileType.WAV, scanner.getSortedLists().get(2).getFirst().get(0).getType());
        List<Long> desc = sizes(all);
        // The comparisons are strict, and the three sizes all differ (the WAV is 30044 bytes, the
        // PNGs roughly 120 KB and 11 KB), so a tie cannot hide a wrong order.
        assertTrue(desc.get(0) > desc.get(1) && desc.get(1) > desc.get(2));

        // all is the same SortedList object fetched before; the re-sort reorders it in place.
        sort(1, false);
        List<Long> asc = sizes(all);
        assertTrue(asc.get(0) < asc.get(1) && asc.get(1) < asc.get(2));
    }

    @Test
    public void unlicensedListsOnlyDeletedFilesUntilPurchased() throws Exception {
        // Mode 0 ascending is set before the scan, as in the test above.
        sort(0, false);
        scan();
        SortedList<FileObject> all = scanner.getSortedLists().get(0).getFirst();
        assertEquals(2, all.size());
        // Both listed entries have inode 0: they are the two deleted files, and the intact big.png
        // is withheld while unlicensed.
        assertEquals(0L, all.get(0).getInode());
        assertEquals(0L, all.get(1).getInode());

        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), true);
        // After the purchase a re-sort alone, with no new scan, brings the third file into the
        // same list.
        sort(0, false);
        assertEquals(3, all.size());
    }

    @Test
    public void savedFileHasItsBytesInTheOutputFolder() throws Exception {
        scan();
        // List 2's first entry is the deleted WAV.
        FileObject found = scanner.getSortedLists().get(2).getFirst().get(0);
        // The output path is the fresh folder as resolvePath returns it, plus the name the scanner
        // found.
        File out = new File(scanner.resolvePath(tmp.newFolder().getPath()), found.getFileName());
        ProgressHolder progress = new ProgressHolder(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.progress_scan_progress, null));

        // The flag passed starts false, and the progress holder wraps the scan-progress layout,
        // inflated without a parent.
        assertTrue(scanner.saveFile(found, out, new AtomicBoolean(false), progress, false));
        // The recovered file must equal the WAV as written before deletion, header included.
        assertArrayEquals(deletedWav, Files.readAllBytes(out.toPath()));
    }

    /** A fast scan through scanFileSystem: the file that arrives in slices saves like the others. */
    @Test
    public void fileFastScannedInSlicesSaves() throws Exception {
        List<FileObject> found = new ArrayList<>();
        // A fast scan with an empty type list; every file the scanner reports is collected and
        // every error is ignored.
        scanner.scanFileSystem(scanner.openVolume(volume, false), true, false, false, new int[0], callback -> {
            callback.handleFiles(f -> { found.add(f); return kotlin.Unit.INSTANCE; });
            callback.handleErrors((p, m) -> kotlin.Unit.INSTANCE);
            return kotlin.Unit.INSTANCE;
        });
        FileObject big = null;
        // The big file is picked by size alone: 10,547,200 bytes matches no other file. If nothing
        // matches, big stays null.
        for (FileObject f : found)
            if (f.getSize2() == deletedBig.length) big = f;
        File out = new File(tmp.newFolder(), "big.bin");
        ProgressHolder progress = new ProgressHolder(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.progress_scan_progress, null));

        // The bytes can only match if every slice is written back in order.
        assertTrue(scanner.saveFile(big, out, new AtomicBoolean(false), progress, false));
        assertArrayEquals(deletedBig, Files.readAllBytes(out.toPath()));
    }

    /** A scan on a worker thread, as the scan screen runs it, changes the lists on the UI thread only. */
    @Test
    public void scanOnAWorkerThreadChangesTheListsOnTheUiThread() throws Exception {
        scan();
        // A copy-on-write list, because the listener may run on any thread while the test iterates
        // it.
        List<Thread> threads = new CopyOnWriteArrayList<>();
        FileSystemScanner.FileSortCallback all = scanner.getSortedLists().get(0).getSecond();
        // Each change to list 0 records the thread it ran on.
        all.addListener(FileSystemScanner.UpdateListener.ListenerFactory.create(() -> {
            threads.add(Thread.currentThread());
            return kotlin.Unit.INSTANCE;
        }));
        try {
            // The second scan runs entirely on a plain thread, and its result is not checked.
            Thread worker = new Thread(() -> scanner.scan(scanner.openVolume(volume, false), false, true, true,
                    new int[] {FileType.PNG.ordinal(), FileType.WAV.ordinal()}, new ArrayList<>(), (p, m) -> kotlin.Unit.INSTANCE));
            worker.start();
            worker.join();
            // Changes posted to the main looper are delivered only here, after the worker has
            // finished.
            shadowOf(Looper.getMainLooper()).idle();

            // At least one change must have arrived, and every one on the main looper's thread.
            assertFalse(threads.isEmpty());
            for (Thread t : threads)
                assertEquals(Looper.getMainLooper().getThread(), t);
        } finally {
            // Removes the listener so it does not stay on list 0's callback for later tests.
            all.clearListeners();
        }
    }

    /** A thumbnail queued behind a slow decode in its pool is still made: only its own decode is timed. */
    @Test
    public void thumbnailQueuedBehindASlowDecodeIsMade() throws Exception {
        scan();
        // This entry only serves as the file argument; the bytes decoded are big.png's, read from
        // the source folder.
        FileObject found = scanner.getSortedLists().get(0).getFirst().get(0);
        byte[] png = Files.readAllBytes(new File(tmp.getRoot(), "files/big.png").toPath());
        // A single worker kept busy for 21 seconds, so the decode submitted next waits in the
        // queue behind it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(() -> { Thread.sleep(21000); return null; });
        try {
            // The decode can start only after the 21-second task ends, so the call must outlast
            // that wait and still return a 40 by 40 result.
            assertNotNull(FileUtils.decodeAndResample(pool, png, found, 40, 40));
        } finally {
            // shutdownNow interrupts the sleeping task if it is still running and stops the pool's
            // thread.
            pool.shutdownNow();
        }
    }

    /** Neither the app nor the helper can write under a file: the save reports it. */
    @Test
    public void saveWhereNoFolderCanBeMadeFails() throws Exception {
        scan();
        FileObject found = scanner.getSortedLists().get(2).getFirst().get(0);
        // The parent is a regular file made by newFile, so no folder can be created at that path.
        File out = new File(tmp.newFile(), found.getFileName());
        ProgressHolder progress = new ProgressHolder(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.progress_scan_progress, null));

        // The failure must come back as false rather than as an exception.
        assertFalse(scanner.saveFile(found, out, new AtomicBoolean(false), progress, false));
    }
}
