/*
 * Exercises StorageServiceClient end to end against ext4 images built with mke2fs and debugfs. It
 * covers listing volumes, fast-scanning for deleted files, reading their bytes through parcel
 * descriptors and data sources, querying a database through the remote cursor, shredding a path,
 * refusing without root, and serving found files through FileObjectContentProvider. volume()
 * writes the image and a mounts file and points StorageService.MOUNTS_SETTING at it.
 * scanForDeletedFile builds on that, mounts the found files and records gone.bin and other.bin.
 * tearDown clears the property and grants root again.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import fennevio.apps.undelete.storage.DiskImages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import fennevio.apps.undelete.content.FileObjectContentProvider;
import android.media.MediaDataSource;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.svc.StorageService;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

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

import tiny.lib.misc.shell.LoopbackRootExecutor;
import tiny.root.rt.ServiceManagerShadow;

/**
 * The storage service as the app reaches it: StorageServiceClient starts the root helper
 * (UndeleterMain, through RootProcessBuilder and the stand-in root shell) and every call crosses
 * the binders through parcels. Volumes are ext4 images made with mke2fs and debugfs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class StorageServiceClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fixed seeds in setUp make both contents the same on every run. Their lengths are what the
     * reads and the provider's size column are checked against.
     */
    private final byte[] content = new byte[6000];
    private final byte[] otherContent = new byte[3000];
    private FileObject otherFound;
    private StorageServiceClient client;

    @Before
    public void setUp() {
        new Random(7).nextBytes(content);
        new Random(8).nextBytes(otherContent);
        client = StorageServiceClient.getInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty(StorageService.MOUNTS_SETTING);
        LoopbackRootExecutor.setRootGranted(true);
    }

    /** An ext4 image holding keep.txt and the deleted gone.bin, listed as a mounted volume. */
    private StorageVolume volume() throws Exception {
        // newFolder fails if the folder already exists, so a test may call volume() only once, and
        // scanForDeletedFile counts as a call.
        File dir = tmp.newFolder("root");
        Files.write(new File(dir, "gone.bin").toPath(), content);
        Files.write(new File(dir, "other.bin").toPath(), otherContent);
        Files.write(new File(dir, "keep.txt").toPath(), "kept".getBytes("US-ASCII"));
        File image = new File(tmp.getRoot(), "ext4.img");
        // Builds a 2 MB ext4 image with 1024-byte blocks from the folder's three files.
        DiskImages.run(null, "mke2fs", "-q", "-t", "ext4", "-b", "1024", "-d", dir.getPath(), image.getPath(), "2M");
        // debugfs removes the entries inside the image; the fast scan must still find the files
        // and their bytes.
        DiskImages.run(null, "debugfs", "-w", "-R", "rm gone.bin", image.getPath());
        DiskImages.run(null, "debugfs", "-w", "-R", "rm other.bin", image.getPath());
        File mounts = tmp.newFile("mounts");
        // The line uses the /proc/mounts layout: device, mount point, type, options, dump and
        // pass. The image path is the device, and the loop below matches it against the volume
        // label.
        Files.write(mounts.toPath(), (image.getPath() + " /mnt/test ext4 rw,relatime 0 0\n").getBytes("US-ASCII"));
        // The service reads its mounts from the file named in this property; tearDown clears it.
        System.setProperty(StorageService.MOUNTS_SETTING, mounts.getPath());

        for (StorageVolume volume : client.getVolumes()) {
            if (image.getPath().equals(volume.getLabel())) {
                return volume;
            }
        }
        throw new AssertionError("image not listed");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop reads until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        // It closes the stream it was given, so callers need not.
        in.close();
        return out.toByteArray();
    }

    /** Fast-scans the volume with the found files mounted, as the scan screen does; gives gone.bin. */
    private FileObject scanForDeletedFile() throws Exception {
        StorageVolume volume = volume();
        FileSystemService fs = client.recoverVolume(volume, false);
        // Mounts the scanned files so that a found file's resolvePath names something that can be
        // opened, as the reads and the provider below need.
        FileSystemScanner.getInstance().mountFuseDevice(fs);
        final FileObject[] found = new FileObject[1];
        fs.performFastScan(new RemoteScanListener.Stub() {
            @Override public void onStatus(int code, String msg) {}
            @Override public void onProgress(int progress, String msg) {}
            @Override public void onBatch(FileObject file, int flags, long[] inodes, int depth) {}
            @Override public void onBatchDone(FileObject parent, int total, long[] inodes, int depth) {}
            @Override public void onFound(FileObject file) {
                // Only onFound is used: gone.bin is returned, and other.bin is kept in a field for
                // the test that opens two files.
                if ("gone.bin".equals(file.getName2())) {
                    found[0] = file;
                } else if ("other.bin".equals(file.getName2())) {
                    otherFound = file;
                }
            }
        });
        assertNotNull("gone.bin not reported", found[0]);
        File shown = new File(found[0].resolvePath(null));
        // The found file's path may appear only after the scan reports it. This polls up to 100
        // times at 50 ms, about 5 seconds, and then goes on without failing.
        for (int i = 0; i < 100 && !shown.exists(); i++) {
            Thread.sleep(50);
        }
        return found[0];
    }

    @Test
    public void helperStartsAndListsTheVolume() throws Exception {
        StorageVolume volume = volume();
        assertEquals("/mnt/test", volume.getPath());
        assertTrue(volume.isExt());
    }

    @Test
    public void fastScanFindsDeletedFileAndItsBytesComeBackThroughTheService() throws Exception {
        String path = scanForDeletedFile().resolvePath(null);

        // Reads the whole file through a parcel descriptor; all 6000 bytes must match.
        assertArrayEquals(content, readAll(ParcelStreams.toInputStream(client.openParcelFd(path))));

        MediaDataSource source = MediaDataSourcesKt.toMediaDataSource(client.openParcelDataSource(path));
        byte[] tail = new byte[100];
        assertEquals(content.length, source.getSize());
        // readAt at 5900 (content.length minus 100) must return the full 100 bytes, which are the
        // file's last.
        assertEquals(100, source.readAt(content.length - 100, tail, 0, 100));
        assertArrayEquals(java.util.Arrays.copyOfRange(content, content.length - 100, content.length), tail);
    }

    @Test
    public void queryReturnsRowsThroughTheRemoteCursor() throws Exception {
        File file = tmp.newFile("sms.db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT)");
        db.execSQL("INSERT INTO sms (address, body) VALUES (?, ?)", new Object[] {"+100", "hello"});
        db.execSQL("INSERT INTO sms (address, body) VALUES (?, ?)", new Object[] {"+200", "world"});
        db.close();

        // The database is opened by path through the service. Rows come back through
        // DatabaseCursor, which is closed before the QueryService.
        QueryService query = client.openDatabase(file.getPath());
        // The argument is bound as the string "0". Both rows have ids above it and come back
        // ordered 1, then 2.
        DatabaseCursor cursor = query.rawQuery("SELECT address, body FROM sms WHERE _id > ? ORDER BY _id", new String[] {"0"});
        int body = cursor.getColumnIndex("body");
        StringBuilder rows = new StringBuilder();
        if (cursor.moveToFirst()) {
            do {
                rows.append(cursor.getString(cursor.getColumnIndex("address"))).append('=').append(cursor.getString(body)).append(';');
            } while (cursor.moveToNext());
        }
        cursor.close();
        query.close();
        assertEquals("+100=hello;+200=world;", rows.toString());
    }

    @Test
    public void deletePathShredsTheFile() throws Exception {
        File file = tmp.newFile("secret.txt");
        Files.write(file.toPath(), content);
        // a second name for the same inode shows what was written over the bytes
        File link = new File(tmp.getRoot(), "secret.link");
        // The hard link keeps the inode reachable after deletePath removes the name, so its bytes
        // show what was written.
        Files.createLink(link.toPath(), file.toPath());

        client.deletePath(file.getPath());

        assertFalse(file.exists());
        // All 6000 bytes must read as zero, so the file was overwritten in place at its full
        // length.
        assertArrayEquals(new byte[content.length], Files.readAllBytes(link.toPath()));
    }

    @Test
    public void noRootIsReportedAsSuch() throws Exception {
        ServiceManagerShadow.reset();
        // With root refused, getVolumes must throw NoRootException; tearDown grants root again for
        // later tests.
        LoopbackRootExecutor.setRootGranted(false);
        assertThrows(StorageServiceClient.NoRootException.class, client::getVolumes);
    }

    @Test
    public void providerServesFoundFile() throws Exception {
        FileObject found = scanForDeletedFile();
        // The state is the index the file takes in the found list, read from the list's size just
        // before the file is added.
        found.setState(FileSystemScanner.getInstance().getFoundFiles().size());
        FileSystemScanner.getInstance().getFoundFiles().add(found);
        // Registers the provider under its authority so the application's content resolver can
        // reach it.
        Robolectric.setupContentProvider(FileObjectContentProvider.class, "fennevio.apps.undelete.fs.content");
        Uri uri = FileObjectContentProvider.UriResolver.buildUri(found);

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The query must report the file's name and its 6000-byte size in the OpenableColumns
        // columns.
        assertEquals(found.getFileName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(content.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        assertArrayEquals(content, readAll(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)));
    }

    /** Two found files of one type, open through the provider at the same time, each give their own bytes. */
    @Test
    public void providerServesTwoFoundFilesOpenAtOnce() throws Exception {
        FileObject found = scanForDeletedFile();
        // other.bin's path is polled like gone.bin's, for up to about 5 seconds.
        for (int i = 0; i < 100 && !new File(otherFound.resolvePath(null)).exists(); i++) {
            Thread.sleep(50);
        }
        for (FileObject file : new FileObject[] {found, otherFound}) {
            // Each file's state becomes its own list index, 0 and 1 if the list starts empty.
            file.setState(FileSystemScanner.getInstance().getFoundFiles().size());
            FileSystemScanner.getInstance().getFoundFiles().add(file);
        }
        Robolectric.setupContentProvider(FileObjectContentProvider.class, "fennevio.apps.undelete.fs.content");

        // Both streams are opened before either is read, so two found files of one type are open
        // at once and each must give its own bytes.
        InputStream first = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(FileObjectContentProvider.UriResolver.buildUri(found));
        InputStream second = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(FileObjectContentProvider.UriResolver.buildUri(otherFound));
        assertArrayEquals(content, readAll(first));
        assertArrayEquals(otherContent, readAll(second));
    }
}
