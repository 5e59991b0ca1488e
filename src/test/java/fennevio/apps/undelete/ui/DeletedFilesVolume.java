/*
 * Builds a test fixture for scans of deleted files. It writes random-content files into a
 * temporary folder and packs them into an ext4 image of 8192 blocks of 1 KB with mke2fs. It then
 * removes every file except kept.txt with debugfs and points StorageService.MOUNTS_SETTING at a
 * one-line mounts table naming the image. Callers use scan to run ScanActivity until one found
 * file per deleted entry is mounted, selectAll to tap each row of the "All" tab, and
 * oldContentGone to inspect the raw image afterwards. The deleted map is the shared record every
 * check compares against, and idleUntil is the polling loop all of them use to drive the main
 * looper.
 */
package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.storage.DiskImages;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.svc.StorageService;
import fennevio.apps.undelete.ui.fragments.FileListFragment;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * An ext4 image (1 KB blocks) whose files were deleted, listed in the mounts table the storage
 * helper reads, and the scan screen opened on it.
 */
final class DeletedFilesVolume {
    /**
     * Keeps the order given to the constructor; its size is the number of files every scan wait
     * expects, and its values are the exact bytes oldContentGone searches for.
     */
    final Map<String, byte[]> deleted = new LinkedHashMap<>();
    final File image;
    final StorageVolume volume;
    /**
     * Set by scan; null until then.
     */
    ActivityController<ScanActivity> controller;

    /** Files named by name and size; all but "kept.txt" are deleted. */
    DeletedFilesVolume(TemporaryFolder tmp, Object... namesAndSizes) throws Exception {
        // namesAndSizes alternates a String name and an Integer size, e.g. ("a.bin", 3000,
        // "b.bin", 500); an odd count reads past the end at i + 1, and a wrong type fails the
        // cast.
        File dir = tmp.newFolder("content");
        Files.write(new File(dir, "kept.txt").toPath(), "still here".getBytes());
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            byte[] data = new byte[(Integer) namesAndSizes[i + 1]];
            // Seeded with the pair's index (0, 2, 4, ...), so the same argument list gives the
            // same content on every run.
            new Random(i).nextBytes(data);
            deleted.put((String) namesAndSizes[i], data);
            Files.write(new File(dir, (String) namesAndSizes[i]).toPath(), data);
        }
        image = new File(tmp.getRoot(), "disk.img");
        // -d copies the folder into a fresh image of 8192 blocks of 1 KB, and -F lets mke2fs write
        // to a plain file without asking.
        DiskImages.run(null, "mke2fs", "-q", "-F", "-t", "ext4", "-b", "1024", "-d", dir.getPath(), image.getPath(), "8192");
        for (String name : deleted.keySet())
            DiskImages.run(null, "debugfs", "-w", "-R", "rm /" + name, image.getPath());
        File mounts = tmp.newFile("mounts");
        // One mounts-table line: device, mount point, type, options and the two trailing number
        // fields.
        Files.write(mounts.toPath(), (image.getPath() + " /mnt/test ext4 rw 0 0\n").getBytes());
        System.setProperty(StorageService.MOUNTS_SETTING, mounts.getPath());
        // as the wizard picks it from the mounts table (the scanner keeps the first table it read)
        volume = new StorageVolume(image.getPath(), "/mnt/test", "ext4");
    }

    /** Opens the scan screen with a fast scan (a shred scan when shred) and waits for its end. */
    ScanActivity scan(boolean shred) {
        // The volume, false, shred, false and null, passed in this order; only the third argument
        // follows the method's parameter.
        Intent intent = ScanActivity.Companion.createIntent(volume, false, shred, false, null);
        controller = Robolectric.buildActivity(ScanActivity.class, intent);
        // Set on the bare activity before create, so the layout inflated during create uses the
        // app theme.
        controller.get().setTheme(R.style.AppTheme);
        ScanActivity activity = controller.create().start().resume().visible().get();
        // The scan counts as finished once the first element of the first sorted list holds one
        // entry per deleted file and the progress container has no children left.
        idleUntil(() -> FileSystemScanner.getInstance().getSortedLists().get(0).getFirst().size() == deleted.size()
                && activity.getProgress().getChildCount() == 0);
        // the found files are mounted, so the screen's close unmounts them before the next test
        File fast = new File(FileSystemScanner.getInstance().getFsMountPoint(), "fast");
        // Hidden names (starting with a dot) are left out of the count; list returns null while
        // the folder doesn't exist yet, so null is checked first.
        idleUntil(() -> fast.list((dir, name) -> !name.startsWith(".")) != null
                && fast.list((dir, name) -> !name.startsWith(".")).length == deleted.size());
        return activity;
    }

    /** Taps every row of the "All" tab, which selects the files and starts the action mode. */
    FileListFragment selectAll(ScanActivity activity) {
        // The fragment whose category argument is 0 is taken as the "All" tab; if several match,
        // the last one wins.
        FileListFragment list = null;
        for (Object f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FileListFragment && ((FileListFragment) f).getArguments().getInt(FileListFragment.Companion.getCategoryKey()) == 0)
                list = (FileListFragment) f;
        RecyclerView rows = list.getView().findViewById(R.id.itemsView);
        idleUntil(() -> rows.getAdapter().getItemCount() == deleted.size());
        for (int i = 0; i < deleted.size(); i++) {
            // a row may lie below the list's visible part: scrolled to, as a user would
            final int at = i;
            rows.scrollToPosition(at);
            // After the scroll the holder exists only once the main looper has run the layout
            // pass, so the loop waits for it.
            idleUntil(() -> rows.findViewHolderForAdapterPosition(at) != null);
            rows.findViewHolderForAdapterPosition(at).itemView.performClick();
            // a frame passes, so the list lays out the row it changed before the next tap
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The action mode is expected to appear only after the taps have selected files.
        idleUntil(() -> activity.getActionMode() != null);
        return list;
    }

    /** The image holds none of the 1 KB pieces of the deleted files' old content. */
    boolean oldContentGone() throws IOException {
        // Reads the whole image into memory, 8 MB for 8192 blocks of 1 KB.
        byte[] disk = Files.readAllBytes(image.toPath());
        // Only whole 1 KB pieces are searched: a 2500-byte file gives pieces at offsets 0 and
        // 1024, its last 452 bytes are never checked, and a file under 1024 bytes is not checked
        // at all.
        for (byte[] data : deleted.values())
            for (int at = 0; at + 1024 <= data.length; at += 1024)
                if (indexOf(disk, data, at) >= 0) return false;
        return true;
    }

    /** A new fast scan of the volume: the content of each file it finds. */
    static List<byte[]> fastScanContents(StorageVolume volume) throws Exception {
        // Runs the scanner directly on the opened volume, not through the screen, with true,
        // false, false, an empty int array, an empty list and a progress callback that does
        // nothing.
        FileSystemScanner scanner = FileSystemScanner.getInstance();
        assertTrue(scanner.scan(scanner.openVolume(volume, false), true, false, false, new int[0],
                new ArrayList<>(), (p, m) -> kotlin.Unit.INSTANCE).getSuccess());
        // Idled before the found files are read, so tasks the scan posted to the main looper have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> contents = new ArrayList<>();
        // Iterates a copy of the list; each stream is closed by try-with-resources before the next
        // file is read.
        for (FileObject found : new ArrayList<>(scanner.getFoundFiles()))
            try (InputStream in = found.newOperation(found.getStorageHandler())) {
                contents.add(in.readAllBytes());
            }
        return contents;
    }

    /**
     * Compares data[from .. from + 1023] with each 1024-aligned window of hay, matching ext4's 1
     * KB blocks, and returns the first matching offset or -1; the caller keeps from + 1024 within
     * data, and bytes of hay after its last whole block are never compared.
     */
    private static int indexOf(byte[] hay, byte[] data, int from) {
        outer:
        for (int i = 0; i + 1024 <= hay.length; i += 1024) {
            for (int j = 0; j < 1024; j++)
                if (hay[i + j] != data[from + j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Like a boolean supplier but allowed to throw checked exceptions, so conditions can do I/O.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls for up to 60 seconds: each round runs every pending main-looper task, tests the
     * condition, then sleeps 20 ms so background threads can progress. An exception from the
     * condition fails the test at once, wrapped in AssertionError, while assertion errors,
     * including the time-out, pass through unwrapped.
     */
    static void idleUntil(Condition condition) {
        long end = System.currentTimeMillis() + 60_000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.holds()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
