/*
 * Shares files into SecureDeleteActivity as another app would, through ACTION_SEND and
 * ACTION_SEND_MULTIPLE intents with file: and content: URIs, and checks which files are
 * overwritten and removed and what the closing toast says. SharingProvider answers every content:
 * query with the path in its static field, so each test sets that field before registering the
 * provider under the other.app.files authority. Each test waits until the activity finishes before
 * checking.
 */
package fennevio.apps.undelete.ui;

import static fennevio.apps.undelete.ui.DeletedFilesVolume.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tiny.root.rt.ServiceManagerShadow;

/**
 * Files shared from other apps (a file: and a content: URI) shredded by SecureDeleteActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class SecureDeleteActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Another app's provider: a content: URI whose _data column is a file's path. */
    public static class SharingProvider extends ContentProvider {
        /**
         * Path the next query reports; static because Robolectric creates the provider instance
         * itself, and set before buildContentProvider.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection and selection are ignored: the answer is always one row with one
            // _data column.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "*/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharedFilesAreOverwrittenRemovedAndCounted() throws Exception {
        // 3000 bytes from seed 1, the same content in both files on external storage.
        byte[] data = new byte[3000];
        new Random(1).nextBytes(data);
        File shared = Environment.getExternalStorageDirectory();
        File byPath = new File(shared, "a.jpg"), byProvider = new File(shared, "b.txt");
        Files.write(byPath.toPath(), data);
        Files.write(byProvider.toPath(), data);
        SharingProvider.file = byProvider;
        Robolectric.buildContentProvider(SharingProvider.class).create("other.app.files");
        // kept open: it still reads the file's blocks after the file is removed
        RandomAccessFile open = new RandomAccessFile(byPath, "r");

        // Both go in one SEND_MULTIPLE intent: byPath as a file: URI, byProvider through the
        // provider's content: URI.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(byPath));
        uris.add(Uri.parse("content://other.app.files/b"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        SecureDeleteActivity activity = Robolectric.buildActivity(SecureDeleteActivity.class, share).setup().get();

        idleUntil(activity::isFinishing);
        assertFalse(byPath.exists());
        assertFalse(byProvider.exists());
        // The descriptor opened before the shred still reads the file's old blocks; 3000 zero
        // bytes there mean the data was overwritten with zeros before removal, not only unlinked.
        byte[] left = new byte[data.length];
        open.readFully(left);
        assertEquals(new String(new byte[data.length]), new String(left));
        // The toast counts both files, the one given by path and the one given through the
        // provider.
        assertEquals("2 files shredded", ShadowToast.getTextOfLatestToast());
    }

    /** A provider's path outside shared storage (here another app's own folder) is left as it is. */
    @Test
    public void aFileOffSharedStorageIsKept() throws Exception {
        // tmp lies outside Environment.getExternalStorageDirectory(), so the path the provider
        // returns is off shared storage.
        File own = tmp.newFile("settings.db");
        Files.write(own.toPath(), new byte[]{1, 2, 3});
        SharingProvider.file = own;
        Robolectric.buildContentProvider(SharingProvider.class).create("other.app.files");
        Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/s"));
        SecureDeleteActivity activity = Robolectric.buildActivity(SecureDeleteActivity.class, share).setup().get();

        idleUntil(activity::isFinishing);
        // The file must still exist, and the toast reports a partial failure instead of a count.
        assertTrue(own.exists());
        assertEquals("Some files could not be shredded", ShadowToast.getTextOfLatestToast());
    }
}
