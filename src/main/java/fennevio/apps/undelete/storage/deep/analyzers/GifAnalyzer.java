/*
 * Recognizes GIF data by its four-byte signature and confirms each candidate by running a complete
 * decode of the stream with the nested GifDecoder. The decoder reads the file in order: header and
 * logical screen, an optional global color table, then a loop over blocks. Image descriptors
 * trigger LZW pixel decoding, graphic control and NETSCAPE extensions update decoder fields, and
 * other extensions are skipped. Readers report problems by setting the shared status field rather
 * than throwing, and each loop stops once status is nonzero. Only a decode that reaches the
 * trailer without error yields width, height and a size taken from the stream offset.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.InputStream;
import java.util.Locale;

import tiny.lib.misc.annotations.keep.Keep;

/**
 * Type detection happens in detect on the raw scan buffer; analyzeContent then opens the candidate
 * through the FileObject and decodes it.
 */
@Keep
@ProvidesTypes(FileType.GIF)
public class GifAnalyzer extends TimeLimitedAnalyzer {

    /**
     * Keeps all parse state in fields, so one instance handles one stream at a time. decode resets
     * only status, frameCount and the color tables; the pixel and dictionary buffers are kept and
     * reused across frames and calls.
     */
    public static class GifDecoder {
        public static final int STATUS_OK = 0;
        public static final int STATUS_FORMATERROR = 1;
        /**
         * 4096 is 2^12, the number of codes a 12-bit LZW code can address. prefix and suffix have
         * one slot per code, and pixelStack has one extra slot.
         */
        protected static final int MaxStackSize = 4096;

        protected int width; // full image width
        protected int height; // full image height
        protected boolean gctFlag; // global color table used
        protected int gctSize; // size of global color table
        /**
         * Stays 1 unless a NETSCAPE2.0 application extension supplies a loop count sub-block.
         */
        protected int loopCount = 1; // loop count
        protected int bgIndex; // background color index
        protected int pixelAspect; // pixel aspect ratio
        protected boolean lctFlag; // local color table flag
        protected boolean interlace; // interlace flag
        protected int lctSize; // local color table size
        protected int ix, iy, iw, ih; // current image rectangle
        protected int lastIx, lastIy, lastIw, lastIh; // last image rect
        protected int lastBgColor; // previous bg color
        protected int delay = 0; // delay in milliseconds

        protected int[] gct; // global color table
        protected int[] lct; // local color table
        /**
         * Refers to lct or gct itself for the current frame, so a write through act changes that
         * table.
         */
        protected int[] act; // active color table

        protected int bgColor; // background color
        protected int transparentColorIndex; // transparent color if given
        protected byte[] pixels; // pixel data
        /**
         * LZW dictionary: for a code above the clear code, suffix holds its last byte and prefix
         * the code of the string before it. pixelStack collects a string's bytes in reverse while
         * that chain is walked.
         */
        protected byte[] pixelStack;
        protected short[] prefix;
        protected byte[] suffix;
        /**
         * Sticky error flag: readers set it instead of throwing, and reset is the only place it
         * returns to STATUS_OK.
         */
        protected int status;
        protected int frameCount;
        /**
         * A sub-block length is one byte, so no block holds more than 255 data bytes.
         */
        protected byte[] block = new byte[256]; // current data block
        /**
         * Holds the length byte of the last block read by readBlock, or -1 at end of stream. skip
         * and readNetscapeExtension loop on this field, while decodePixels uses a local variable
         * of the same name.
         */
        protected int blockSize = 0; // block size
        protected int disposalMethod = 0;
        protected int lastDisposalMethod = 0;
        protected boolean hasTransparency = false;
        protected InputStream input;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Resets state and parses the header. If that passes, it parses every block up to the
         * trailer, then closes the stream and returns the final status.
         */
        public int decode(InputStream stream) {
            reset();

            if (stream != null) {
                input = stream;
                readHeader();

                if (!hasError()) {
                    readContents();
                    if (frameCount < 0) {
                        status = STATUS_FORMATERROR;
                    }
                }

            } else {
                status = 2;
            }

            // Close the input stream if possible.
            try {
                stream.close();
            } catch (final Exception e) { }

            return status;
        }

        /**
         * Decodes one frame's LZW image data into pixels, one color-table index byte for each
         * pixel of the iw × ih rectangle, reading sub-blocks as more bits are needed.
         */
        protected void decodePixels() {

            // Multiplying as long keeps a huge frame from wrapping: 65535 × 65535 = 4,294,836,225
            // exceeds Integer.MAX_VALUE and is rejected instead of becoming a negative int.
            final long requiredPixels = (long) iw * (long) ih;

            // A negative size arises when readShort hits end of stream and combines two -1 bytes
            // into -1.
            if ((iw < 0) || (ih < 0) || (requiredPixels > Integer.MAX_VALUE)) {
                status = STATUS_FORMATERROR;
                return;
            }

            final int pixelCount = (int) requiredPixels;

            // The buffer only grows, so a smaller later frame reuses the larger array and only its
            // first pixelCount entries are meaningful.
            if ((pixels == null) || (pixels.length < pixelCount)) {
                try {
                    pixels = new byte[pixelCount]; // allocate new pixel array
                } catch (final OutOfMemoryError e) {
                    pixels = null;
                    status = STATUS_FORMATERROR;
                    return;
                }
            }

            if (prefix == null) {
                prefix = new short[MaxStackSize];
            }

            if (suffix == null) {
                suffix = new byte[MaxStackSize];
            }

            if (pixelStack == null) {
                pixelStack = new byte[MaxStackSize + 1];
            }

            // The first byte of the image data is the LZW minimum code size. A -1 from end of
            // stream fails the range check below.
            final int initialDataSize = readByte();

            // clear code, end code and first free code must fit in the code table
            if ((initialDataSize < 0) || (initialDataSize > 11)) {
                status = STATUS_FORMATERROR;
                return;
            }

            // With a minimum code size of 8, the clear code is 256, the end code 257 and the first
            // free code 258. Codes start 9 bits wide, and codeMask is 511.
            int clearCode = 1 << initialDataSize;
            int endOfInformationCode = clearCode + 1;
            int unusedCode = clearCode + 2;
            int pixelStackIndex = 0;
            int codeSize = initialDataSize + 1;
            int codeMask = (1 << codeSize) - 1;

            // Codes below the clear code stand for their own single byte; every dictionary chain
            // ends at one of these roots.
            for (int code = 0; code < clearCode; code++) {
                prefix[code] = 0; // XXX ArrayIndexOutOfBoundsException
                suffix[code] = (byte) code;
            }

            int firstCode = 0;
            int availableCode;
            int topSlot;
            int oldCode = -1;
            int blockSize = 0;
            int bitCache = 0;
            int bitCacheSize = 0;
            int pixelIndex = 0;
            int bi = 0;

            availableCode = unusedCode; // Set available code to first available code.
            topSlot = 0;

            // Each pass either refills the empty stack by decoding one code or pops one byte into
            // pixels. topSlot and pixelIndex advance together, so the loop ends after pixelCount
            // pixels or on a break.
            while (topSlot < pixelCount) { // Convert input data to pixelIndex values
                if (pixelStackIndex == 0) { // Stack is empty, decode the next code

                    // Bits arrive least significant first, so each new byte is placed above the
                    // bits already cached.
                    if (bitCacheSize < codeSize) { // Read a source byte

                        // The local blockSize counts the bytes left in the current sub-block. When
                        // readBlock returns zero, for the terminator or when nothing could be
                        // read, decoding ends and the remaining pixels are zeroed below.
                        if (blockSize == 0) { // Load the next data block
                            blockSize = readBlock();
                            if (blockSize <= 0) {
                                break;
                            }
                            bi = 0;
                        }

                        bitCache += (block[bi] & 0xff) << bitCacheSize;
                        bitCacheSize += 8;
                        bi++;
                        blockSize--;

                        continue;
                    }

                    // Get the next available code
                    int actualCode = bitCache & codeMask;
                    // The code was taken from the low codeSize bits; shifting drops those bits
                    // from the cache.
                    bitCache >>= codeSize;
                    bitCacheSize -= codeSize;

                    // A valid code is at most the next free slot, which is handled below; anything
                    // larger is invalid, and the end code finishes the image.
                    if ((actualCode > availableCode) || (actualCode == endOfInformationCode)) {
                        break;
                    }

                    // The clear code restarts with the initial code width and an empty dictionary
                    // above the root codes.
                    if (actualCode == clearCode) { // Reset dictionary
                        codeSize = initialDataSize + 1;
                        availableCode = unusedCode;
                        codeMask = (1 << codeSize) - 1;
                        oldCode = -1;
                        continue;
                    }

                    // The first code after a clear is a root. It is emitted as its byte without
                    // adding a dictionary entry.
                    if (oldCode == -1) { // First code
                        pixelStack[pixelStackIndex++] = suffix[actualCode];
                        oldCode = actualCode;
                        firstCode = oldCode;
                        continue;
                    }

                    // Keeps the code as received, because actualCode is overwritten while the
                    // chain is walked and oldCode must become this code.
                    int inCode = actualCode;

                    // A code equal to the next free slot is not in the table yet. Its string is
                    // the previous string plus that string's first byte, so firstCode is pushed
                    // first and then the chain of oldCode is walked.
                    if (actualCode == availableCode) {
                        pixelStack[pixelStackIndex++] = (byte) firstCode;
                        actualCode = oldCode;
                    }

                    // While actualCode is an index into the dictionary.
                    while (actualCode > clearCode) {
                        pixelStack[pixelStackIndex++] = suffix[actualCode];
                        actualCode = prefix[actualCode];
                    }

                    // After the walk, actualCode is a root, and its byte is the first byte of the
                    // decoded string.
                    firstCode = suffix[actualCode] & 0xff;

                    // Once all 4096 slots are used, no entry can be added and decoding stops.
                    if (availableCode >= MaxStackSize) {
                        break;
                    }

                    // Pushes the root byte, then adds the new entry: the previous string followed
                    // by this string's first byte.
                    pixelStack[pixelStackIndex++] = (byte) firstCode;
                    prefix[availableCode] = (short) oldCode;
                    suffix[availableCode] = (byte) firstCode;
                    availableCode++;

                    // Widens codes when the next free code needs one more bit. At availableCode
                    // 512 with mask 511, 512 & 511 is 0, so codeSize becomes 10 and codeMask 511 +
                    // 512 = 1023; the width never grows past 12 bits.
                    if (((availableCode & codeMask) == 0) && (availableCode < MaxStackSize)) {
                        codeSize++;
                        codeMask += availableCode;
                    }

                    oldCode = inCode;
                }

                // Pop color from stack to pixels
                pixels[pixelIndex++] = pixelStack[--pixelStackIndex];
                topSlot++;
            }

            // Pixels that the data did not reach, after a break or an early end, are set to index
            // 0.
            for (int i = pixelIndex; i < pixelCount; i++) {
                pixels[i] = 0; // clear missing pixels
            }
        }

        protected boolean hasError() {
            return status != STATUS_OK;
        }

        protected void reset() {
            status = STATUS_OK;
            frameCount = 0;
            gct = null;
            lct = null;
        }

        /**
         * Returns -1 at end of stream without setting an error. Only an exception from read marks
         * a format error, and 0 is then returned.
         */
        protected int readByte() {
            try {
                return input.read();
            } catch (final Exception e) {
                status = STATUS_FORMATERROR;
            }
            return 0;
        }

        /**
         * Reads a length byte and then that many bytes into block, looping because read may return
         * fewer bytes than asked. It returns the count read, which is 0 for the zero-length
         * terminator, and flags a format error when the block is cut short.
         */
        protected int readBlock() {
            blockSize = readByte();
            int n = 0;

            if (blockSize > 0) {
                try {
                    int count;
                    while (n < blockSize) {
                        count = input.read(block, n, blockSize - n);
                        if (count == -1) {
                            break;
                        }
                        n += count;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                if (n < blockSize) {
                    status = STATUS_FORMATERROR;
                }
            }
            return n;
        }

        /**
         * Reads ncolors RGB triples with one read call and packs each as opaque ARGB; for example,
         * bytes 12 34 56 become 0xFF123456. Too few bytes gives null and a format error.
         */
        protected int[] readColorTable(int ncolors) {

            final int nbytes = 3 * ncolors;
            int[] tab = null;
            final byte[] c = new byte[nbytes];
            int n;

            try {
                n = input.read(c);
            } catch (final Exception e) {
                e.printStackTrace();
                n = 0;
            }

            if (n < nbytes) {
                status = STATUS_FORMATERROR;
            } else {
                // The table always has 256 entries, so any one-byte index is in range.
                tab = new int[256]; // room for 256 entries
                int i = 0;
                int j = 0;
                while (i < ncolors) {
                    final int r = c[j++] & 0xff;
                    final int g = c[j++] & 0xff;
                    final int b = c[j++] & 0xff;
                    tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }

            return tab;
        }

        /**
         * Dispatches on each block's introducer byte until the trailer or an error. End of stream
         * reads as -1 and falls to the default case, which ends the loop with a format error.
         */
        protected void readContents() {
            // Read GIF file content blocks.
            boolean done = false;
            while (!(done || hasError())) {
                int code = readByte();

                switch (code) {
                    case 0x2C: // image separator
                        readFrame();
                        break;

                    case 0x21: // extension introducer
                        code = readByte();
                        switch (code) {
                            case 0xf9: // graphics control extension
                                readGraphicControl();
                                break;

                            case 0xff: // application extension
                                // Read the application identifier block.
                                readBlock();
                                String app = "";
                                for (int i = 0; i < 11; i++) {
                                    app += (char) block[i];
                                }
                                // Only this identifier is parsed, for its loop count; other
                                // application data is skipped up to the block terminator.
                                if (app.equals("NETSCAPE2.0")) {
                                    readNetscapeExtension();
                                } else {
                                    skip();
                                }
                                break;

                            // Discard plain text metadata and comment extensions.
                            case 0xfe: // comment extension
                            // These extensions and any unknown labels are consumed block by block
                            // without interpretation.
                            case 0x01: // plain text extension
                            default:
                                skip(); // skip any unrecognized extension
                        }
                        break;

                    case 0x3b: // terminator
                        done = true;
                        break;

                    default:
                        status = STATUS_FORMATERROR;
                }
            }
        }

        /**
         * Reads the fixed graphic control block. Packed bits 2 to 4 are the disposal method and
         * bit 0 is the transparency flag, so packed 0x09 gives disposal 2 with transparency on.
         * The delay comes in hundredths of a second, so 5 becomes 50 ms.
         */
        protected void readGraphicControl() {
            readByte(); // read graphics control extension block size
            final int packed = readByte(); // packed fields
            disposalMethod = (packed & 0x1c) >> 2; // disposal method
            if (disposalMethod == 0) {
                disposalMethod = 1; // treat an unspecified disposal method as 1
            }
            hasTransparency = ((packed & 1) != 0);
            delay = readShort() * 10; // delay in milliseconds
            transparentColorIndex = readByte(); // transparent color index
            readByte(); // block terminator
        }

        /**
         * The six bytes of signature and version, such as GIF89a, are read, but only the GIF
         * prefix is checked.
         */
        protected void readHeader() {

            String id = "";
            for (int i = 0; i < 6; i++) {
                id += (char) readByte();
            }

            // Check header for a valid GIF signature.
            if (!id.startsWith("GIF")) {
                status = STATUS_FORMATERROR;
                return;
            }

            readLogicalScreen();
            if (gctFlag && !hasError()) {
                gct = readColorTable(gctSize);
                if (gct != null) { // null when the table is cut short; status tells the error
                    // bgIndex is one byte and the table has 256 entries, so this lookup stays in
                    // range.
                    bgColor = gct[bgIndex];
                }
            }
        }

        /**
         * Reads an image descriptor, chooses the color table for the frame and decodes its pixels.
         * frameCount rises only when both decoding and the terminator skip succeed.
         */
        protected void readFrame() {
            ix = readShort(); // (sub)image position & size
            iy = readShort();
            iw = readShort();
            ih = readShort();

            final int packed = readByte();
            lctFlag = (packed & 0x80) != 0; // local color table flag
            // The low three bits n give 2^(n+1) entries, so 0 gives 2 and 7 gives 256. The size is
            // computed even when no local table is present.
            lctSize = (int) Math.pow(2, (packed & 0x07) + 1);

            interlace = (packed & 0x40) != 0; // interlace flag

            if (lctFlag) {
                lct = readColorTable(lctSize); // read table
                act = lct; // make local table active
            } else {
                act = gct; // make global table active
                // With only the global table, a background index equal to the transparent index
                // makes the background color 0.
                if (bgIndex == transparentColorIndex) {
                    bgColor = 0;
                }
            }
            if (act == null) {
                status = STATUS_FORMATERROR; // no color table defined
            }

            // Checks the index before act is written below; when set by readColorTable, act always
            // has 256 entries.
            if (hasTransparency && !hasError()
                    && ((transparentColorIndex < 0) || (transparentColorIndex >= act.length))) {
                status = STATUS_FORMATERROR;
            }

            // act may be the global table that later frames share. The transparent entry is
            // therefore saved, zeroed for this frame, and restored after a successful decode.
            int save = 0;
            if (hasTransparency && !hasError()) {
                save = act[transparentColorIndex];
                act[transparentColorIndex] = 0; // set transparent color if specified
            }

            if (hasError()) {
                return;
            }

            decodePixels(); // decode pixel data
            // Consumes the zero-length block that ends the image data, along with any data
            // sub-blocks left when decodePixels stopped early.
            skip(); // skip block terminator

            if (hasError()) {
                return;
            }

            frameCount++;

            if (hasTransparency) {
                act[transparentColorIndex] = save; // restore the transparent color entry
            }

            resetFrame();
        }

        /**
         * Reads the logical screen descriptor. gctSize is 2 << n, so packed 0xF7 gives the global
         * table flag with 256 entries, and packed 0x00 gives no flag and 2 entries.
         */
        protected void readLogicalScreen() {
            width = readShort(); // logical screen size
            height = readShort();
            final int packed = readByte();
            gctFlag = (packed & 0x80) != 0; // global color table flag
            gctSize = 2 << (packed & 7); // size of global color table
            bgIndex = readByte(); // background color index
            pixelAspect = readByte(); // pixel aspect ratio
        }

        /**
         * Walks the extension's sub-blocks until the terminator. A sub-block whose first byte is 1
         * carries a little-endian loop count; for example, bytes 1, 0x05, 0x00 give 5.
         */
        protected void readNetscapeExtension() {
            do {
                readBlock();
                if (block[0] == 1) { // loop count sub-block
                    final int b1 = block[1] & 0xff;
                    final int b2 = block[2] & 0xff;
                    loopCount = (b2 << 8) | b1;
                }
            } while ((blockSize > 0) && !hasError());
        }

        /**
         * For example, bytes 0x40 then 0x01 give 0x0140 = 320.
         */
        protected int readShort() {
            // read 16-bit value, LSB first
            return readByte() | (readByte() << 8);
        }

        /**
         * Copies this frame's rectangle, disposal method and background color into the last-frame
         * fields. It then clears the per-frame graphic control values so they do not carry over to
         * the next frame.
         */
        protected void resetFrame() {
            lastDisposalMethod = disposalMethod;
            lastIx = ix;
            lastIy = iy;
            lastIw = iw;
            lastIh = ih;
            lastBgColor = bgColor;
            disposalMethod = 0;
            hasTransparency = false;
            delay = 0;
            lct = null;
        }

        /**
         * Skips variable length blocks up to and including next zero length block.
         */
        protected void skip() {
            // Stops at a zero length, or at end of stream, where blockSize is -1.
            do {
                readBlock();
            } while ((blockSize > 0) && !hasError());
        }
    }

    /**
     * Both the 87a and 89a versions share these four bytes.
     */
    private static byte[] SIGNATURE = { 0x47, 0x49, 0x46, 0x38 }; // "GIF8"

    public GifAnalyzer(Context context) {
        super(context);
    }

    /**
     * Checks the four signature bytes at filePosition in the scan buffer and tags the object as
     * GIF without reading further.
     */
    @Override
    public boolean detect(FileObject fo, byte[] data, int filePosition) throws Exception {
        if (startsWithAt(SIGNATURE, data, filePosition)) {
            fo.setType(FileType.GIF);
            // The value passed is 50 × 1024 × 1024 = 52,428,800.
            fo.setDateModified(50 * 1024 * 1024);
            return true;
        }
        return false;
    }
    
    /**
     * Confirms a detected GIF by decoding it completely; a failed decode returns false and records
     * nothing.
     */
    @Override
    public boolean analyzeContent(FileObject fo, byte[] data, int filePosition) throws Exception {

        final SeekableInputStream sis = fo.newOperation(fo.getStorageHandler());
        final GifDecoder dec = new GifDecoder();

        final int status = dec.decode(sis);

        if (status == GifDecoder.STATUS_OK) {

            // Width and height come from the logical screen descriptor, not from any frame.
            fo.getMetadata().putIfPresent(FileType.MetadataTag.WIDTH, R.string.meta_key_width, dec.getWidth());
            fo.getMetadata().putIfPresent(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, dec.getHeight());
            fo.getMetadata().putIfPresent(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
                            String.format(Locale.getDefault(), "%dx%d", dec.getWidth(), dec.getHeight()));

            // By this point decode has read through the trailer byte and closed the stream.
            fo.setSize(sis.getOffset()); // set GIF file size

            return true;
        }

        return false;
    }

}
