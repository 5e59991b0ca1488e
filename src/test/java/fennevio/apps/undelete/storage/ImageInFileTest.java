/*
 * Checks that a GIF embedded partway through a larger file is saved by FileSystemScanner as
 * exactly the GIF's bytes, once GifAnalyzer has detected and analyzed it there. The test builds
 * the file itself and points a GenericFileObject at offset 700. It runs the analyzer over the
 * whole byte array at that offset and saves the image. It then compares the saved bytes with the
 * GIF and lists /proc/self/fd to check that no descriptor is still open on the source file.
 */
package fennevio.apps.undelete.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.deep.analyzers.GifAnalyzer;
import fennevio.apps.undelete.ui.base.ProgressHolder;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageInFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A GIF the image scan finds inside a larger file restores as the GIF alone, without the bytes after it. */
    @Test
    public void imageFoundInsideAFileRestoresWithoutTheBytesAfterIt() throws Exception {
        final ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // A blank 40 by 30 image encoded by ImageIO; these exact bytes are what the restored file
        // must equal.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // 700 filler bytes come before the GIF, so it starts at offset 700, which setPosition and
        // both analyzer calls must match; the 3000 bytes written after it must not be copied.
        content.write(DiskImages.randomBytes(700, 1));
        content.write(gif.toByteArray());
        content.write(DiskImages.randomBytes(3000, 2));
        final File file = tmp.newFile("cache.bin");
        Files.write(file.toPath(), content.toByteArray());

        final GenericFileObject image = new GenericFileObject(file);
        image.setPosition(700);
        final GifAnalyzer analyzer = new GifAnalyzer(RuntimeEnvironment.getApplication());
        // analyze runs only if detect passed. Both calls get the whole file's bytes, not a slice,
        // so they have to work from offset 700 themselves.
        assertTrue(analyzer.detect(image, content.toByteArray(), 700) && analyzer.analyze(image, content.toByteArray(), 700));

        final File out = new File(tmp.getRoot(), "restored.gif");
        final ProgressHolder progress = new ProgressHolder(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.progress_scan_progress, null));
        // The save must succeed and copy only the GIF: 700 + GIF length + 3000 bytes go in, and
        // GIF length bytes come out.
        assertTrue(FileSystemScanner.getInstance().saveFile(image, out, new AtomicBoolean(false), progress, false));
        assertArrayEquals(gif.toByteArray(), Files.readAllBytes(out.toPath()));

        // the restore closed what it read the file with: no descriptor of this process is left on it
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> file.toPath().equals(target(fd))).count());
        }
    }

    /**
     * Reads where a descriptor link points. A link that cannot be read gives null, which never
     * equals the file's path and so is not counted.
     */
    private static Path target(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }
}
