/*
 * Reads an MP3 that starts at offset 0 of a seekable stream in three passes. First it takes an
 * ID3v2 tag at the start, kept as bytes and parsed by mp3agic. Then it walks the MPEG frames from
 * the tag's end, adding up their bitrates and noting where the first starts and the last ends.
 * Last it looks for a 128-byte ID3v1 tag right after the final frame. The getters answer from what
 * the constructor collected.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.MpegFrame;

import fennevio.apps.undelete.storage.io.SeekableInputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the analyzer reads of an MP3 that starts a stream: mp3agic's Mp3File opens files only, so
 * the MPEG frames are walked here and the tags are parsed with mp3agic.
 */
class Mp3Stream
{
    private int startOffset = -1;
    private int endOffset = -1;
    private int frameCount;
    private long bitrates;
    private String version;
    private String layer;
    private byte[] tagBytes;
    private ID3v2 id3v2Tag;
    private ID3v1 id3v1Tag;

    Mp3Stream(final SeekableInputStream in) throws IOException
    {
        final byte[] header = new byte[10];
        in.seekTo(0);
        in.readFully(header);
        int pos = 0;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
        {
            // The ID3v2 size is four 7-bit bytes: 00 00 02 01 gives (2 << 7) | 1 = 257, so the tag
            // is 10 + 257 = 267 bytes. Flag bit 0x10 marks a footer, which adds 10 more.
            final int size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
            tagBytes = new byte[10 + size + ((header[5] & 0x10) != 0 ? 10 : 0)];
            in.seekTo(0);
            in.readFully(tagBytes);
            try
            {
                id3v2Tag = ID3v2TagFactory.createTag(tagBytes);
            }
            catch (Exception e)
            {
                // a tag mp3agic cannot read is left out
            }
            pos = tagBytes.length;
        }

        // the frames follow the tag, after any padding
        final byte[] frameHeader = new byte[4];
        for (long p = pos; p + 4 <= in.getLength(); )
        {
            in.seekTo(p);
            if (in.read(frameHeader) < 4)
                break;
            final MpegFrame frame;
            try
            {
                frame = new MpegFrame(frameHeader);
            }
            catch (Exception e)
            {
                // Until the first frame is found, a bad header moves on one byte, up to 4096 bytes
                // past the tag. After that, the first bad header ends the walk.
                if (startOffset < 0 && p - pos < 4096)
                {
                    p++;
                    continue;
                }
                break;
            }
            if (startOffset < 0)
            {
                startOffset = (int) p;
                version = frame.getVersion();
                layer = frame.getLayer();
            }
            bitrates += frame.getBitrate();
            frameCount++;
            p += frame.getLengthInBytes();
            // endOffset is the last byte of the last frame read.
            endOffset = (int) p - 1;
        }

        // An ID3v1 tag counts only if it starts right after the last frame, fits in the stream and
        // begins with TAG. Then endOffset takes in its 128 bytes.
        if (endOffset > 0 && endOffset + 1 + 128 <= in.getLength())
        {
            final byte[] v1 = new byte[128];
            in.seekTo(endOffset + 1);
            if (in.read(v1) == 128 && v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G')
            {
                try
                {
                    id3v1Tag = new ID3v1Tag(v1);
                    endOffset += 128;
                }
                catch (Exception e)
                {
                    // not a tag after all
                }
            }
        }
    }

    public int getStartOffset()
    {
        return startOffset;
    }

    public int getEndOffset()
    {
        return endOffset;
    }

    public String getVersion()
    {
        return version;
    }

    public String getLayer()
    {
        return layer;
    }

    public int getBitrate()
    {
        // The average of the frames' bitrates, or 0 with no frames.
        return frameCount > 0 ? (int) (bitrates / frameCount) : 0;
    }

    public long getLengthInSeconds()
    {
        final int bitrate = getBitrate();
        // Bytes between start and end, times 8, over the average bitrate, then rounded to
        // thousands. Example: 1,000,000 bytes at 128 gives 62500, and (62500 + 500) / 1000 = 63.
        return bitrate > 0 ? ((long) ((endOffset - startOffset) * (8.0 / bitrate) + 0.5) + 500) / 1000 : 0;
    }

    public boolean hasId3v1Tag()
    {
        return id3v1Tag != null;
    }

    public ID3v1 getId3v1Tag()
    {
        return id3v1Tag;
    }

    public boolean hasId3v2Tag()
    {
        return id3v2Tag != null;
    }

    public ID3v2 getId3v2Tag()
    {
        return id3v2Tag;
    }

    /**
     * The ID3v2 tag starts the stream.
     */
    public int getTagOffset()
    {
        return 0;
    }

    /**
     * The first attached picture frame of the ID3v2 tag, or null.
     */
    public ID3v2Frame getAlbumImageFrame()
    {
        ID3v2FrameSet set = id3v2Tag.getFrameSets().get("APIC");
        if (set == null)
            set = id3v2Tag.getFrameSets().get("PIC");
        return set != null && !set.getFrames().isEmpty() ? set.getFrames().get(0) : null;
    }

    /**
     * Where a frame's data starts in the tag: after the frame's id and header.
     */
    public int getFrameDataOffset(final ID3v2Frame frame)
    {
        final byte[] id = frame.getId().getBytes(StandardCharsets.ISO_8859_1);
        // The search starts past the 10-byte tag header and takes the first match. The data
        // follows a 6-byte frame header for a 3-letter id and a 10-byte one for a 4-letter id, so
        // APIC found at 10 gives 20; no match gives -1.
        for (int i = 10; i + id.length <= tagBytes.length; i++)
        {
            int k = 0;
            while (k < id.length && tagBytes[i + k] == id[k])
                k++;
            if (k == id.length)
                return i + (id.length == 3 ? 6 : 10);
        }
        return -1;
    }
}
