/*
 * Builds the test disk images by running the system's filesystem tools as child processes and
 * editing the images they produce. run() is the single way out to those tools and throws on a
 * non-zero exit. ext4() and fat() create an image in the given directory, fill it and then delete
 * files, so scans have something to find. randomBytes() supplies the repeatable contents that both
 * test classes use.
 */
package fennevio.apps.undelete.storage;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Disk images made with Debian's tools (e2fsprogs, dosfstools, mtools), with files deleted
 * the way a phone leaves them.
 */
public final class DiskImages {
    private DiskImages() {
    }

    public static byte[] randomBytes(int size, long seed) {
        final byte[] b = new byte[size];
        // The same size and seed always give the same bytes, so runs are repeatable.
        new Random(seed).nextBytes(b);
        return b;
    }

    public static String run(File dir, String... command) throws Exception {
        // A null dir runs the tool in the current working directory. Merging stderr lets one read
        // capture all output, and reading it before waitFor keeps the child from blocking on a
        // full pipe.
        final Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + ": " + out);
        return out;
    }

    /**
     * An ext4 image (1 KiB blocks) holding /photo.jpg, /sub/song.mp3 and /note.txt. song.mp3 is
     * deleted by debugfs, which leaves its inode's extents; photo.jpg as the kernel deletes it:
     * its inode loses its extents and size, and the journal keeps an older copy of its
     * inode-table block.
     */
    public static File ext4(File dir, byte[] photo, byte[] song) throws Exception {
        final File src = new File(dir, "ext4-files");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "photo.jpg").toPath(), photo);
        Files.write(new File(src, "sub/song.mp3").toPath(), song);
        Files.write(new File(src, "note.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        final File image = new File(dir, "ext4.img");
        run(dir, "mke2fs", "-q", "-F", "-t", "ext4", "-b", "1024", "-d", src.getPath(), image.getPath(), "4M");

        // debugfs imap prints the inode number and the inode-table block that holds it; DOTALL
        // lets .* cross the line break between them.
        final Matcher m = Pattern.compile("Inode (\\d+) .*\\s+located at block (\\d+)", Pattern.DOTALL)
                .matcher(run(dir, "debugfs", "-R", "imap /photo.jpg", image.getPath()));
        if (!m.find())
            throw new IllegalStateException("no inode for photo.jpg");
        // The table block is copied now, before any deletion, so the journal later receives the
        // inode as it was while the file existed.
        final long tableBlock = Long.parseLong(m.group(2));
        final File copy = new File(dir, "itable-block");
        try (RandomAccessFile raf = new RandomAccessFile(image, "r")) {
            final byte[] b = new byte[1024];
            raf.seek(tableBlock * 1024);
            raf.readFully(b);
            Files.write(copy.toPath(), b);
        }
        final File script = new File(dir, "debugfs-script");
        // After both rm commands, the sif lines rewrite photo.jpg's freed inode so it no longer
        // maps its data. jo, jw and jc then open the journal, log the saved copy for the table
        // block and close it. The empty last element ends the script with a newline.
        Files.write(script.toPath(), String.join("\n",
                "rm /sub/song.mp3",
                "rm /photo.jpg",
                "sif <" + m.group(1) + "> block[0] 0xF30A",
                "sif <" + m.group(1) + "> size 0",
                "jo",
                "jw -b " + tableBlock + " " + copy.getPath(),
                "jc", "").getBytes(StandardCharsets.UTF_8));
        run(dir, "debugfs", "-w", "-f", script.getPath(), image.getPath());
        return image;
    }

    /**
     * A FAT12 image where "DCIM/Holiday Photo.jpg" and "Report2024.pdf" were copied and then
     * deleted, and keep.txt stays.
     */
    static File fat(File dir, byte[] photo, byte[] report) throws Exception {
        final File image = new File(dir, "fat.img");
        final File a = new File(dir, "a.jpg"), b = new File(dir, "b.pdf");
        Files.write(a.toPath(), photo);
        Files.write(b.toPath(), report);
        // mkfs.fat -C creates the image file itself; 2048 is its size in 1 KiB blocks, so 2 MiB.
        run(dir, "mkfs.fat", "-C", image.getPath(), "2048");
        run(dir, "mmd", "-i", image.getPath(), "::DCIM");
        run(dir, "mcopy", "-i", image.getPath(), a.getPath(), "::DCIM/Holiday Photo.jpg");
        run(dir, "mcopy", "-i", image.getPath(), b.getPath(), "::Report2024.pdf");
        // keep.txt also gets the report's bytes and stays, so its clusters remain in use after the
        // deletes.
        run(dir, "mcopy", "-i", image.getPath(), b.getPath(), "::keep.txt");
        run(dir, "mdel", "-i", image.getPath(), "::DCIM/Holiday Photo.jpg", "::Report2024.pdf");
        return image;
    }
}
