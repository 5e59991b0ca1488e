/*
 * Finds Matroska files by the four-byte EBML header ID and sizes them from the EBML element
 * layout. readVint decodes one variable-length EBML integer, whose length is given by the leading
 * 1 bit of its first byte. analyze skips the EBML header element using its size and expects the
 * Segment element ID right after it. It then sets the file size to the end of the Segment, or
 * gives up when the Segment size is the reserved unknown value.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.IOException;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes(FileType.MKV)
public class MkvAnalyzer extends FileAnalyzer {

    // EBML header element ID
    private static final byte[] SIGNATURE = {
        0x1A, 0x45, (byte) 0xDF, (byte) 0xA3
    };

    // Matroska segment element ID
    private static final byte[] SEGMENT_ID = {
        0x18, 0x53, (byte) 0x80, 0x67
    };

    public MkvAnalyzer(Context context) {
        super(context);
    }

    /**
     * A marker bit at position i from the top means i + 1 bytes; the marker is masked off and the
     * bytes are read big-endian. For example, 0x81 gives 1, and 0x40 0x02 gives 2. A first byte of
     * 0 returns 0 after consuming that one byte.
     */
    public static long readVint(SeekableInputStream sis) throws IOException {
        long result = 0;
        int bytes = 0;
        long mask = 0x80L;

        final byte b = sis.readByte();

        for (int i = 0; i < 8; i++) {
            if ((b & mask) == mask) {
                bytes = i + 1;
                break;
            }
            mask >>>= 1;
        }

        if (bytes == 0) {
            return 0;
        }

        final byte[] data = new byte[bytes];
        data[0] = (byte) (b & (0xff >>> bytes));

        if (bytes > 1) {
            sis.read(data, 1, bytes - 1);
        }

        for (int i = 0; i < bytes; i++) {
            // The shift pair turns the signed byte into 0 to 255 before placing it at byte
            // position i from the right.
            result |= ((long) data[(bytes - 1) - i] << 56) >>> 56 << (8 * i);
        }

        return result;

    }

    @Override
    public boolean detect(FileObject fo, byte[] data, int filePosition) throws Exception {
        if (startsWithAt(SIGNATURE, data, filePosition)) {
            fo.setType(FileType.MKV);
            // Long arithmetic gives 4,294,967,296; as an int, the product would overflow to 0.
            fo.setDateModified(1024L * 1024L * 1024L * 4L);
            return true;
        }
        return false;
    }

    /**
     * Overrides analyze itself, and the finally block closes the stream on every path.
     */
    @Override
    public boolean analyze(FileObject fo, byte[] data, int filePosition) throws Exception {
        final SeekableInputStream sis = fo.newOperation(fo.getStorageHandler());
        try {
            // Offset 4 is just past the EBML ID, where its size field begins.
            sis.seekTo(SIGNATURE.length);

            final long storedSize = readVint(sis);

            // Skips the header element's content, moving to the next element.
            sis.seekTo(sis.getOffset() + storedSize); // skip over the header element

            final byte b[] = new byte[4]; // read bytes following segment
            final int read = sis.read(b);

            if ((read >= SEGMENT_ID.length) && startsWithAt(SEGMENT_ID, b, 0)) {

                final long segmentBegin = sis.getOffset();
                final long size = readVint(sis); // read segment size

                final long bitsRead = sis.getOffset() - segmentBegin; // (# bytes read) * (7 bits per byte) = # bits
                // A size whose value bits are all ones means unknown size: with one size byte that
                // is 2^7 - 1 = 127, and with two it is 16383. Despite its name, bitsRead holds the
                // byte count, which is multiplied by 7 here.
                final long unknownSize = (1L << (int) (bitsRead * 7L)) - 1L;
                if (size == unknownSize) { // Skip if size is unknown
                    return false;
                }

                // The Segment's data ends size bytes after its size field, so that end becomes the
                // file size.
                fo.setSize(size + sis.getOffset());
                return true;
            }

            return false;
        } finally {
            sis.close();
        }
    }
}
