/*
 * Plants hand-built files of many formats into free blocks of a fresh ext4 image and checks what
 * the deep scan reports. The generators build each file in memory. volume() maps the files to
 * start blocks 100 apart, and volumeWith() writes them into the image and opens it with the ext
 * engine. The Found listener collects every reported file and fails on any status call. Each test
 * finds its results with at(), by block and type, and compares their sizes and metadata with the
 * generated bytes kept in files.
 */
package fennevio.apps.undelete.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mpatric.mp3agic.ID3v24Tag;

import fennevio.apps.undelete.storage.ext.ExtFileSystem;
import fennevio.apps.undelete.storage.ext.ExtFileSystemImpl;

import org.gagravarr.vorbis.VorbisAudioData;
import org.gagravarr.vorbis.VorbisComments;
import org.gagravarr.vorbis.VorbisFile;
import org.gagravarr.vorbis.VorbisInfo;
import org.gagravarr.vorbis.VorbisSetup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepScanTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Draws a 40×30 picture with a wrapped diagonal (x = i, y = i mod 30) and encodes it with
     * ImageIO in the named format; that size is what DIMENSIONS must read back as 40x30.
     */
    private static byte[] image(String format) throws Exception {
        final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40; i++) img.setRGB(i, i % 30, 0xFF8800);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A JPEG with an EXIF segment naming the camera and the time the picture was taken. */
    private static byte[] jpegWithExif() throws Exception {
        // Offsets count from the start of the TIFF header: "II" marks little-endian order, then
        // come 42 and the IFD0 offset 8. IFD0 holds 2 entries of 12 bytes, so 8 + 2 + 24 + 4 = 38
        // is where the model string goes. Its 8 bytes end at 46, where the Exif IFD starts, and 46
        // + 2 + 12 + 4 = 64 places the date string. Only tiff.position() bytes are kept.
        final ByteBuffer tiff = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        tiff.putShort((short) 2);                                          // IFD0 at 8
        // Type 2 is ASCII, with a count that includes the trailing NUL; type 4 is a single LONG
        // whose value is the Exif IFD offset.
        tiff.putShort((short) 0x0110).putShort((short) 2).putInt(8).putInt(38);  // Model
        tiff.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(46);  // Exif IFD
        tiff.putInt(0);
        tiff.put("Pixel 9\0".getBytes(StandardCharsets.US_ASCII));           // at 38
        tiff.putShort((short) 1);                                          // Exif IFD at 46
        tiff.putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(64); // DateTimeOriginal
        tiff.putInt(0);
        tiff.put("2021:06:01 10:00:00\0".getBytes(StandardCharsets.US_ASCII)); // at 64
        final byte[] t = Arrays.copyOf(tiff.array(), tiff.position());
        final byte[] jpeg = image("jpg");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        // The APP1 segment is put right after the JPEG's first two bytes, the start-of-image
        // marker. Its big-endian length counts the 2 length bytes, the 6-byte Exif header and the
        // TIFF data, hence t.length + 8. The casts keep the high and low bytes.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((t.length + 8) >> 8), (byte) (t.length + 8)});
        out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        out.write(t);
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    /** An ID3v2.4 tag, then MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
    private static byte[] mp3() throws Exception {
        final ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("The Band");
        tag.setTitle("First Song");
        tag.setAlbum("Debut");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.toBytes());
        // Each frame is a 4-byte header followed by zero padding. 417 is 144 × 128000 / 44100
        // rounded down, the length of an unpadded frame at these settings, so twenty frames add
        // 8340 bytes after the tag.
        for (int i = 0; i < 20; i++) {
            final byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
            out.write(frame);
        }
        return out.toByteArray();
    }

    private static byte[] wav() {
        // A 44-byte RIFF header for one second of 8-bit mono PCM at 8000 Hz. The byte rate is 8000
        // and the block align 1, so the data chunk is 8000 bytes, left as zeros by allocate. The
        // RIFF size 36 + 8000 is the file length minus the 8 bytes of "RIFF" and the size field
        // itself.
        final ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 8000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8000);
        return b.array();
    }

    private static byte[] pdf() {
        // Only a header, two objects, a trailer and the %%EOF line; the test expects the found
        // size to equal exactly these bytes.
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [] /Count 0 >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] zip() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // Twelve entries of 1000 seeded random bytes each. Random data barely compresses, so
            // the archive stays over 12 KB yet well under the 100 blocks between planted files.
            for (int i = 0; i < 12; i++) {
                z.putNextEntry(new ZipEntry("docs/chapter-" + i + ".txt"));
                z.write(DiskImages.randomBytes(1000, i));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** An Ogg Vorbis stream written by vorbis-java: its three headers, then ten audio packets. */
    private static byte[] ogg() throws Exception {
        final VorbisInfo info = new VorbisInfo();
        info.setChannels(1);
        info.setRate(8000);
        info.setBlocksize0(256);
        info.setBlocksize1(2048);
        final VorbisComments tags = new VorbisComments();
        tags.addComment(VorbisComments.KEY_ARTIST, "The Band");
        tags.addComment(VorbisComments.KEY_ALBUM, "Debut");
        tags.addComment(VorbisComments.KEY_TITLE, "Second Song");
        final VorbisSetup setup = new VorbisSetup();
        // The setup header is these 20 bytes: packet type 5 and the codec name, then zero fill
        // from copyOf.
        setup.setData(Arrays.copyOf(new byte[]{5, 'v', 'o', 'r', 'b', 'i', 's', 0, 'B', 'C', 'V'}, 20));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final VorbisFile file = new VorbisFile(out, info, tags, setup);
        // Ten packets of 300 seeded random bytes, with granule positions running from 1000 to
        // 10000.
        for (int i = 1; i <= 10; i++) {
            final VorbisAudioData audio = new VorbisAudioData(DiskImages.randomBytes(300, i));
            audio.setGranulePosition(1000L * i);
            file.writeAudioData(audio);
        }
        file.close();
        return out.toByteArray();
    }

    /** A FLAC file that Debian's flac makes of half a second of noise, tagged with artist, album and title when given. */
    private byte[] flac(String... artistAlbumTitle) throws Exception {
        final File raw = tmp.newFile(), out = new File(raw.getPath() + ".flac");
        // 8000 bytes of 16-bit mono at 8000 Hz make 4000 samples, half a second. The seed is the
        // tag count, so the tagged and untagged calls get different noise.
        Files.write(raw.toPath(), DiskImages.randomBytes(8000, artistAlbumTitle.length));
        final List<String> command = new ArrayList<>(Arrays.asList("flac", "-s", "--force-raw-format", "--endian=little",
                "--sign=signed", "--channels=1", "--bps=16", "--sample-rate=8000", "-o", out.getPath(), raw.getPath()));
        final String[] keys = {"ARTIST", "ALBUM", "TITLE"};
        // Each tag is inserted at index 1, right after the program name, so the tags precede all
        // other options in reverse order.
        for (int i = 0; i < artistAlbumTitle.length; i++) command.add(1, "--tag=" + keys[i] + "=" + artistAlbumTitle[i]);
        DiskImages.run(null, command.toArray(new String[0]));
        return Files.readAllBytes(out.toPath());
    }

    /**
     * Builds an ISO base media box: a 32-bit big-endian size that includes the 8-byte header, the
     * 4-character type, then the parts in order. For example, box("avcC", 7 bytes) is 15 bytes
     * long.
     */
    private static byte[] box(String type, byte[]... parts) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    private static byte[] ints(int... values) {
        final ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    /** An MP4 (ftyp, moov, mdat) with one 2-second H.264 track of two 500-byte samples, one per chunk. */
    private static byte[] mp4() throws Exception {
        // The sum, 3705386400, overflows int; the cast keeps the same 32 bits, which is what an
        // unsigned version-0 time field holds.
        final int created = (int) (1622541600L + 2082844800L); // 2021-06-01, in seconds since 1904
        final byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        final byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200), "isommp41".getBytes(StandardCharsets.US_ASCII));
        final byte[] avc1 = box("avc1", new byte[6], new byte[]{0, 1}, new byte[16], new byte[]{0, 40, 0, 30},
                ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1},
                box("avcC", new byte[]{1, 0x42, 0, 0x1E, -1, (byte) 0xE0, 0}));
        // The sample tables agree on two samples: stts gives 2 × 1000 ticks, stsc one sample per
        // chunk and stsz 500 bytes each. stco holds two chunk offsets, left as 0 to be patched at
        // the end.
        final byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, 2, 1000)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 2, 500, 500)), box("stco", ints(0, 2, 0, 0)));
        final byte[] moov = box("moov",
                box("mvhd", ints(0, created, created, 1000, 2000, 0x10000), new byte[]{1, 0}, new byte[10], matrix, new byte[24], ints(2)),
                box("trak", box("tkhd", ints(7, created, created, 1, 0, 2000, 0, 0, 0, 0), matrix, ints(40 << 16, 30 << 16)),
                        box("mdia", box("mdhd", ints(0, created, created, 1000, 2000, 0x55C40000)),
                                box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]),
                                box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl))));
        // The offset of the mdat payload: ftyp, moov, then mdat's own 8-byte header.
        final int data = ftyp.length + moov.length + 8;
        final ByteBuffer file = ByteBuffer.allocate(data + 1000).put(ftyp).put(moov).put(box("mdat", DiskImages.randomBytes(1000, 7)));
        // The buffer is exactly full, so moov ends 8 bytes before data and its last 8 bytes are
        // the two stco entries. They sit at data - 16 and data - 12 and get data and data + 500,
        // the two 500-byte samples of the 1000-byte mdat.
        return file.putInt(data - 16, data).putInt(data - 12, data + 500).array(); // stco ends the moov
    }

    /**
     * Any onStatus call fails the test with its message; the recovery and skip callbacks are
     * ignored.
     */
    private static class Found extends IScanListener.Stub {
        final List<FileObject> files = new ArrayList<>();
        @Override public void onStatus(int code, String message) { throw new AssertionError(message); }
        @Override public void onProgress(int progress, String message) { }
        @Override public void onFileFound(FileObject file) { files.add(file); }
        @Override public void onFileRecovered(FileObject file, int total, long[] blocks, int count) { }
        @Override public void onFileSkipped(FileObject file, int offset, long[] blocks, int count) { }
    }

    /** An ext4 volume (1 KiB blocks) whose free blocks from 1500 on hold the given files. */
    private FileSystem volumeWith(Map<Long, byte[]> files) throws Exception {
        final File image = new File(tmp.getRoot(), "deep.img");
        DiskImages.run(tmp.getRoot(), "mke2fs", "-q", "-F", "-t", "ext4", "-b", "1024", image.getPath(), "4M");
        try (RandomAccessFile raf = new RandomAccessFile(image, "rw")) {
            for (Map.Entry<Long, byte[]> e : files.entrySet()) {
                raf.seek(e.getKey() * 1024);
                raf.write(e.getValue());
            }
        }
        return new ExtFileSystemImpl(context, ExtFileSystem.open(image.getPath()), new StorageVolume(image.getPath(), "/data", "ext4"));
    }

    private Map<Long, byte[]> files;

    private FileSystem volume() throws Exception {
        // Starts are 100 blocks apart, so each file must stay under 100 KiB to keep clear of the
        // next one. The eleven files planted here are the 11 the full scan expects.
        files = new HashMap<>();
        files.put(1500L, jpegWithExif());
        files.put(1600L, image("png"));
        files.put(1700L, image("gif"));
        files.put(1800L, mp3());
        files.put(1900L, wav());
        files.put(2000L, pdf());
        files.put(2100L, zip());
        files.put(2200L, ogg());
        files.put(2300L, mp4());
        // each FLAC is followed by free blocks
        files.put(2400L, flac("The Band", "Debut", "Third Song"));
        files.put(2500L, flac());
        return volumeWith(files);
    }

    /**
     * Picks the result whose getDateDeleted equals the planted start block and whose type matches;
     * a miss fails and prints the whole list.
     */
    private static FileObject at(List<FileObject> found, long block, FileType type) {
        for (FileObject f : found)
            if (f.getDateDeleted() == block && f.getType() == type)
                return f;
        throw new AssertionError(type + " not found at " + block + ": " + found);
    }

    @Test
    public void deepScanFindsFilesOfEveryTypeInFreeBlocks() throws Exception {
        final Found found = new Found();
        // With a null type list, every planted file must be reported, one per start block.
        volume().performDeepScan(found, 512, null);
        assertEquals(11, found.files.size());

        final FileObject jpeg = at(found.files, 1500, FileType.JPG);
        // JPEG and MP3 are only bounded from below; every other type must come out at exactly its
        // planted length.
        assertTrue(jpeg.getSize2() >= files.get(1500L).length);
        assertEquals("Pixel 9", jpeg.getMetadata().getValue(FileType.MetadataTag.CAMERA));
        assertEquals("40x30", jpeg.getMetadata().getValue(FileType.MetadataTag.DIMENSIONS));
        assertNotNull(jpeg.getMetadata().getValue(FileType.MetadataTag.DATE_CREATED));
        assertEquals("40x30", at(found.files, 1600, FileType.PNG).getMetadata().getValue(FileType.MetadataTag.DIMENSIONS));
        assertEquals(files.get(1700L).length, at(found.files, 1700, FileType.GIF).getSize2());
        final FileObject mp3 = at(found.files, 1800, FileType.MP3);
        assertTrue(mp3.getSize2() >= files.get(1800L).length);
        assertEquals("The Band - Debut - First Song", mp3.getName2());
        assertEquals(files.get(1900L).length, at(found.files, 1900, FileType.WAV).getSize2());
        assertEquals(files.get(2000L).length, at(found.files, 2000, FileType.PDF).getSize2());
        assertEquals(files.get(2100L).length, at(found.files, 2100, FileType.ZIP).getSize2());
        final FileObject ogg = at(found.files, 2200, FileType.OGG);
        assertEquals(files.get(2200L).length, ogg.getSize2());
        assertEquals("The Band - Debut - Second Song", ogg.getName2());
        assertEquals("Debut", ogg.getMetadata().getValue(FileType.MetadataTag.ALBUM));
        final FileObject mp4 = at(found.files, 2300, FileType.MP4);
        assertEquals(files.get(2300L).length, mp4.getSize2());
        assertEquals("00:02", mp4.getMetadata().getValue(FileType.MetadataTag.DURATION));
        assertNotNull(mp4.getMetadata().getValue(FileType.MetadataTag.DATE_CREATED));
        final FileObject flac = at(found.files, 2400, FileType.FLAC);
        assertEquals(files.get(2400L).length, flac.getSize2());
        assertEquals("The Band - Debut - Third Song", flac.getName2());
        assertEquals("Third Song", flac.getMetadata().getValue(FileType.MetadataTag.TITLE));
        assertEquals(files.get(2500L).length, at(found.files, 2500, FileType.FLAC).getSize2());
    }

    @Test
    public void deepScanReportsOnlyTheRequestedTypes() throws Exception {
        final Found found = new Found();
        // Types are passed by FileType ordinal; only the GIF and the PDF of the eleven planted
        // files may come back.
        volume().performDeepScan(found, 512, new int[]{FileType.GIF.ordinal(), FileType.PDF.ordinal()});
        assertEquals(2, found.files.size());
        at(found.files, 1700, FileType.GIF);
        at(found.files, 2000, FileType.PDF);
    }

    /** On a phone set to Turkish, a found GIF is restored under a name ending in ".gif". */
    @Test
    public void restoredNameInTurkishLocale() throws Exception {
        final Found found = new Found();
        // The scan runs in the default locale; only the name lookup below runs under Turkish.
        volume().performDeepScan(found, 512, new int[]{FileType.GIF.ordinal()});
        final Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(at(found.files, 1700, FileType.GIF).getFileName().endsWith(".gif"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void abortStopsTheDeepScan() throws Exception {
        final FileSystem fs = volume();
        final Found found = new Found() {
            @Override public void onFileFound(FileObject file) {
                super.onFileFound(file);
                try {
                    // Aborting from inside the first callback must stop the scan before a second
                    // file is reported.
                    fs.abortDeepScan();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        fs.performDeepScan(found, 512, null);
        assertEquals(1, found.files.size());

        // the next deep scan of the volume runs to its end
        final Found again = new Found();
        // This is the same FileSystem object, so an abort left over from the first scan would show
        // up as fewer than two files.
        fs.performDeepScan(again, 512, new int[]{FileType.GIF.ordinal(), FileType.PDF.ordinal()});
        assertEquals(2, again.files.size());
    }

    /** An AMR recording within 10 MB of the volume's end is found: its frames are walked up to the end of the volume. */
    @Test
    public void amrNearTheVolumeEndIsFound() throws Exception {
        // The file is the 6-byte magic line followed by 50 frames of 32 bytes, 1606 bytes in all.
        final ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 50; i++) {
            final byte[] frame = DiskImages.randomBytes(32, i);
            frame[0] = 0x3C; // 12.2 kbit/s, a good frame
            amr.write(frame);
        }
        final Map<Long, byte[]> files = new HashMap<>();
        files.put(1500L, amr.toByteArray());
        final Found found = new Found();
        volumeWith(files).performDeepScan(found, 512, new int[]{FileType.AMR.ordinal()});
        // Only a lower bound is checked: the reported size must cover all 50 frames.
        assertTrue(at(found.files, 1500, FileType.AMR).getSize2() >= amr.size());
    }
}
