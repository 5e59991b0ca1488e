/*
 * Robolectric tests of FSListActivity, the list of restored files. The first test builds a folder
 * tree under a temporary "Undeleter" folder, opens the activity on it, and walks the tree with
 * taps and the Up item, using DeletedFilesVolume.idleUntil to wait for the adapter and the icon
 * loader. The other tests exercise the seekable stream of FSListActivity.FSFileObject directly on
 * a three-byte file, with no file system passed.
 */
package fennevio.apps.undelete.ui;

import static fennevio.apps.undelete.ui.DeletedFilesVolume.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The restored-files list: folders drill down, Up walks back, files open in other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class FSListActivityTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void foldersDrillDownUpWalksBackAndFilesOpenThroughTheProvider() throws Exception {
        File root = tmp.newFolder("Undeleter");
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/inner.txt").toPath(), "inner".getBytes());
        Files.write(new File(root, "top.txt").toPath(), "top".getBytes());
        FSListActivity activity = Robolectric.buildActivity(FSListActivity.class, FSListActivity.createIntent(root.getPath()))
                .setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Two entries, the sub folder and top.txt, with the folder expected first.
        idleUntil(() -> activity.getAdapter().getCount() == 2);
        assertEquals("sub", activity.getAdapter().getItem(0).getName2());
        // the rows' icons come from the loader, off the main thread
        idleUntil(() -> {
            // idleFor advances the main looper's clock by 20 ms each round, so delayed posts from
            // the icon loader run; plain idle would only run tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Child 1 is the top.txt row; its icon is only present once loading has finished.
            return list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable() != null;
        });

        // Position 0 is the folder, so the click drills into sub instead of opening a file.
        list.performItemClick(null, 0, 0);
        idleUntil(() -> activity.getAdapter().getCount() == 1);
        assertEquals("inner.txt", activity.getAdapter().getItem(0).getName2());

        // Up inside a subfolder goes back to the parent rather than finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idleUntil(() -> activity.getAdapter().getCount() == 2);
        assertFalse(activity.isFinishing());

        // Position 1 is top.txt: a file is expected to open through a view intent whose content
        // URI comes from the restored-files provider and whose type matches the .txt extension.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("fennevio.apps.undelete.restored.files.provider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());

        // At the root folder, Up finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** A listed file's stream, read one byte at a time, gives each byte in turn, then the end. */
    @Test
    public void aListedFileReadsByteAfterByte() throws Exception {
        File file = tmp.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        // The cast selects the FileSystem overload of newOperation; no file system is involved for
        // a plain file.
        SeekableInputStream in = new FSListActivity.FSFileObject(file, 0).newOperation((FileSystem) null);
        // The three reads run left to right, so the string holds the bytes in file order.
        assertEquals("abc", "" + (char) in.read() + (char) in.read() + (char) in.read());
        assertEquals(-1, in.read());
    }

    /** A listed file's stream knows the file's length and seeks within it. */
    @Test
    public void aListedFilesStreamSeeksWithinTheFile() throws Exception {
        File file = tmp.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        SeekableInputStream in = new FSListActivity.FSFileObject(file, 0).newOperation((FileSystem) null);
        assertEquals(3, in.getLength());
        // Position 2 is the last byte, counting from zero.
        in.seekTo(2);
        assertEquals('c', in.read());
    }

    /** Closing a listed file's stream closes the file under it. */
    @Test(expected = IOException.class)
    public void closingAListedFilesStreamClosesTheFile() throws Exception {
        File file = tmp.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        SeekableInputStream in = new FSListActivity.FSFileObject(file, 0).newOperation((FileSystem) null);
        // The annotation expects this read after close to throw IOException.
        in.close();
        in.read();
    }
}
