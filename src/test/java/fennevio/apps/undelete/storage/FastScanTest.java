/*
 * Checks the fast scan, saving and stream reads on images from DiskImages, opened through a
 * StorageService binder. scanAndSave() is the shared path: it collects every file a fast scan
 * reports, saves each one into the temp folder and returns the saved bytes by name. Tests compare
 * those bytes with the ones written into the image. Other tests build FastScanFileObjects by hand,
 * with a block list and a size, to check save cancellation and reads past the data.
 */
package fennevio.apps.undelete.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fennevio.apps.undelete.storage.ext.ExtFileSystemImpl;
import fennevio.apps.undelete.storage.fat.FatFileSystemImpl;
import fennevio.apps.undelete.storage.generic.GenericFileSystemImpl;
import fennevio.apps.undelete.storage.svc.StorageService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FastScanTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seeds 1 and 2 keep the two contents distinct; 70000 bytes span many 1 KiB blocks.
     */
    private final byte[] photo = DiskImages.randomBytes(10000, 1);
    private final byte[] song = DiskImages.randomBytes(70000, 2);

    private StorageService.StorageBinder service() {
        // StorageBinder is an inner class, so each call creates it on a fresh StorageService.
        return new StorageService(context, context, 0).new StorageBinder();
    }

    private static StorageVolume volume(File image, String fsType) {
        return new StorageVolume(image.getPath(), "/mnt/media_rw/card", fsType);
    }

    /** Runs a fast scan and saves each file found; returns the saved bytes by file name. */
    private Map<String, byte[]> scanAndSave(FileSystem fs) throws Exception {
        final List<FileObject> found = new ArrayList<>();
        fs.performFastScan(new IScanListener.Stub() {
            @Override public void onStatus(int code, String message) { throw new AssertionError(message); }
            @Override public void onProgress(int progress, String message) { }
            @Override public void onFileFound(FileObject file) { found.add(file); }
            @Override public void onFileRecovered(FileObject file, int total, long[] blocks, int count) { }
            @Override public void onFileSkipped(FileObject file, int offset, long[] blocks, int count) { }
        });
        final Map<String, byte[]> saved = new HashMap<>();
        for (FileObject file : found) {
            // Files are saved under restored/ by their reported name, so two finds with the same
            // name would overwrite each other in saved.
            final File out = new File(tmp.getRoot(), "restored/" + file.getFileName());
            assertTrue(fs.saveFile(file, out.getPath(), new ISaveListener.Stub() {
                // Returning true lets the save go on.
                @Override public boolean onProgress(long progress) { return true; }
            }));
            // The saved length must equal the reported size before the contents are compared.
            assertEquals(file.getSize2(), out.length());
            saved.put(file.getFileName(), Files.readAllBytes(out.toPath()));
        }
        return saved;
    }

    @Test
    public void volumesComeFromTheMountsTableAndOpenWithTheirEngine() throws Exception {
        final File ext = DiskImages.ext4(tmp.getRoot(), photo, song);
        final File fat = DiskImages.fat(tmp.getRoot(), photo, song);
        final File mounts = tmp.newFile("mounts");
        // The proc line must be left out, leaving 2 volumes in table order, with /data first.
        Files.write(mounts.toPath(), (ext + " /data ext4 rw 0 0\nproc /proc proc rw 0 0\n"
                + fat + " /mnt/media_rw/card vfat rw 0 0\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty(StorageService.MOUNTS_SETTING, mounts.getPath());
        try {
            final List<StorageVolume> volumes = service().getVolumes();
            assertEquals(2, volumes.size());
            assertEquals("/data", volumes.get(0).getPath());
            assertTrue(service().openFileSystem(volumes.get(0), false) instanceof ExtFileSystemImpl);
            assertTrue(service().openFileSystem(volumes.get(1), false) instanceof FatFileSystemImpl);
        } finally {
            // Cleared in finally, so the other tests use the default mounts table.
            System.clearProperty(StorageService.MOUNTS_SETTING);
        }
    }

    @Test
    public void ext4FastScanFindsDeletedFilesWithTheirBytes() throws Exception {
        final File image = DiskImages.ext4(tmp.getRoot(), photo, song);
        final Map<String, byte[]> saved = scanAndSave(service().openFileSystem(volume(image, "ext4"), false));
        assertEquals(2, saved.size());
        // photo.jpg's inode lost its mapping, so its bytes can come back only by way of the
        // journal copy; song.mp3 keeps its extents.
        assertArrayEquals(photo, saved.get("photo.jpg"));
        assertArrayEquals(song, saved.get("song.mp3"));
    }

    @Test
    public void fatFastScanFindsDeletedFilesWithTheirBytes() throws Exception {
        final File image = DiskImages.fat(tmp.getRoot(), photo, song);
        final Map<String, byte[]> saved = scanAndSave(service().openFileSystem(volume(image, "vfat"), false));
        assertEquals(2, saved.size());
        assertArrayEquals(photo, saved.get("Holiday Photo.jpg"));
        // DiskImages.fat stores the song bytes as the report, so the PDF name holds them.
        assertArrayEquals(song, saved.get("Report2024.pdf"));
    }

    /** A fast scan the user aborts stops; the next fast scan of the volume finds its files. */
    @Test
    public void fastScanAfterAnAbortedOneFindsTheFiles() throws Exception {
        final File image = DiskImages.ext4(tmp.getRoot(), photo, song);
        final FileSystem fs = service().openFileSystem(volume(image, "ext4"), false);
        final List<FileObject> aborted = new ArrayList<>();
        fs.performFastScan(new IScanListener.Stub() {
            @Override public void onStatus(int code, String message) { throw new AssertionError(message); }
            @Override public void onProgress(int progress, String message) {
                try {
                    // Aborting on the first progress call must end the scan before any file is
                    // reported.
                    fs.abortFastScan();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            @Override public void onFileFound(FileObject file) { aborted.add(file); }
            @Override public void onFileRecovered(FileObject file, int total, long[] blocks, int count) { }
            @Override public void onFileSkipped(FileObject file, int offset, long[] blocks, int count) { }
        });
        assertTrue(aborted.isEmpty());
        // This is the same fs object, so the abort must not carry over into this scan.
        assertEquals(2, scanAndSave(fs).size());
    }

    /** On a phone set to Turkish, a deleted zip file is still found as ZIP. */
    @Test
    public void typeFromTheNameInTurkishLocale() throws Exception {
        final File src = tmp.newFolder("zip-files");
        // The content is the random song bytes; the test relies on the .zip name for the type.
        Files.write(new File(src, "archive.zip").toPath(), song);
        final File image = new File(tmp.getRoot(), "zip.img");
        DiskImages.run(null, "mke2fs", "-q", "-t", "ext4", "-b", "1024", "-d", src.getPath(), image.getPath(), "2M");
        DiskImages.run(null, "debugfs", "-w", "-R", "rm archive.zip", image.getPath());
        final Locale locale = Locale.getDefault();
        // In Turkish, upper-casing "zip" gives "ZİP" with a dotted capital İ, which does not match
        // the ASCII name ZIP.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            final List<FileObject> found = new ArrayList<>();
            service().openFileSystem(volume(image, "ext4"), false).performFastScan(new IScanListener.Stub() {
                @Override public void onStatus(int code, String message) { throw new AssertionError(message); }
                @Override public void onProgress(int progress, String message) { }
                @Override public void onFileFound(FileObject file) { found.add(file); }
                @Override public void onFileRecovered(FileObject file, int total, long[] blocks, int count) { }
                @Override public void onFileSkipped(FileObject file, int offset, long[] blocks, int count) { }
            });
            assertEquals(1, found.size());
            assertEquals(FileType.ZIP, found.get(0).getType());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void damagedSuperblockFallsBackToTheGenericEngine() throws Exception {
        final File image = DiskImages.ext4(tmp.getRoot(), photo, song);
        try (RandomAccessFile raf = new RandomAccessFile(image, "rw")) {
            // The ext superblock is the 1024 bytes starting at byte 1024; zeroing them leaves the
            // image unreadable as ext4.
            raf.seek(1024);
            raf.write(new byte[1024]);
        }
        assertTrue(service().openFileSystem(volume(image, "ext4"), false) instanceof GenericFileSystemImpl);
    }

    @Test
    public void saveCancelledByItsCallbackStopsAndReportsIt() throws Exception {
        final File image = DiskImages.ext4(tmp.getRoot(), photo, song);
        final FileSystem fs = service().openFileSystem(volume(image, "ext4"), false);
        final FastScanFileObject file = new FastScanFileObject();
        // 64 blocks, 100 to 163, and 64 KiB of size: one block per KiB.
        file.blocks = new FastScanFileObject.BlockList(64);
        for (int i = 0; i < 64; i++)
            file.blocks.values[i] = 100 + i;
        file.setSize(64 * 1024);
        // Robolectric's clock is moved on by a second before the save; the test then expects
        // exactly one progress call, which answers false.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        final File out = new File(tmp.getRoot(), "out/cancelled.bin");
        final List<Long> progress = new ArrayList<>();
        assertFalse(fs.saveFile(file, out.getPath(), new ISaveListener.Stub() {
            @Override public boolean onProgress(long written) { progress.add(written); return false; }
        }));
        assertEquals(1, progress.size());
        // A cancelled save must leave no output file behind.
        assertFalse(out.exists());
    }

    /** A deleted file whose size runs past its one block (block 100 of the ext4 volume). */
    private FastScanFileObject fileOfOneBlock(long size) {
        // Only block 100 is listed, so any size over 1024 bytes runs into a block the file does
        // not have.
        final FastScanFileObject file = new FastScanFileObject();
        file.blocks = new FastScanFileObject.BlockList(1);
        file.blocks.values[0] = 100;
        file.setSize(size);
        return file;
    }

    /** A byte read on a block the file does not have ends the stream, on the app's and on the service's side. */
    @Test
    public void byteReadOnAMissingBlockIsAnEof() throws Exception {
        final FileSystem fs = service().openFileSystem(volume(DiskImages.ext4(tmp.getRoot(), photo, song), "ext4"), false);
        final FastScanFileObject file = fileOfOneBlock(2048);
        // The same check runs on a stream over the FileSystem directly and on one going through
        // FileSystemServiceBinder.
        for (fennevio.apps.undelete.storage.io.SeekableInputStream in : new fennevio.apps.undelete.storage.io.SeekableInputStream[]{
                file.newOperation(fs), file.newOperation(new fennevio.apps.undelete.storage.svc.aidl.FileSystemServiceBinder(fs))}) {
            in.read();
            // Byte 1024 is the first byte of the second, unlisted block.
            in.seekTo(1024);
            org.junit.Assert.assertThrows(java.io.EOFException.class, in::read);
        }
    }

    /** A number read across the end of a file's bytes is an EOFException, not bytes left from the read before. */
    @Test
    public void numberReadAcrossTheEndIsAnEof() throws Exception {
        final FileSystem fs = service().openFileSystem(volume(DiskImages.ext4(tmp.getRoot(), photo, song), "ext4"), false);
        // With size 6, the first readInt takes bytes 0 to 3; the second needs bytes 4 to 7, but
        // only 4 and 5 exist.
        final fennevio.apps.undelete.storage.io.SeekableInputStream in = fileOfOneBlock(6).newOperation(fs);
        in.readInt();
        org.junit.Assert.assertThrows(java.io.EOFException.class, in::readInt);
    }
}
