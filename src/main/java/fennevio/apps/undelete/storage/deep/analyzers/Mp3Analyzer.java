/*
 * Detects MP3 files that begin with an ID3v2 tag and fills in audio details and tag text for them.
 * detect checks the ID3 signature and version bytes in the scan buffer. analyzeContent opens the
 * file as an Mp3Stream, records version, layer, bitrate and duration, sets the size and a default
 * name, then calls fillFileInfo. fillFileInfo prefers ID3v2 fields over ID3v1 ones, builds the
 * name from artist, album and title, falls back to the ID3v2 TIME and TDAT frames, and uses
 * fillCoverInfo to store the location of an embedded album image.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.util.CharsetUtils;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.keep.Keep;
import tiny.lib.misc.utils.StringUtils;

@Keep
@ProvidesTypes(FileType.MP3)
public class Mp3Analyzer extends TimeLimitedAnalyzer {

    private static final String LOG_TAG = "Mp3Analyzer";

    private static final byte[] SIGNATURE = {
        0x49, 0x44, 0x33 // "ID3"
    };

    public Mp3Analyzer(Context context) {
        super(context);
    }

    @Override
    public boolean detect(FileObject fo, byte[] data, int filePosition) throws Exception {
        if (isMp3Header(data, filePosition)) {
            fo.setType(FileType.MP3);
            // The value passed is 250 × 1024 × 1024 = 262,144,000.
            fo.setDateModified(250 * 1024 * 1024);
            return true;
        }
        return false;
    }

    @Override
    public boolean analyzeContent(FileObject fo, byte[] data, int filePosition) throws Exception {

        LogUtils.debug(LOG_TAG, "checkData(): working on mp3...");
        final SeekableInputStream sis = fo.newOperation(fo.getStorageHandler());
        final Mp3Stream mp3 = new Mp3Stream(sis);

        LogUtils.debug(LOG_TAG, "checkData(): done : start %s, end %s", new Object[]{mp3.getStartOffset(), mp3.getEndOffset()});

        fo.getMetadata().putIfPresent(FileType.MetadataTag.VERSION, R.string.meta_key_version, mp3.getVersion());
        fo.getMetadata().putIfPresent(FileType.MetadataTag.LAYER, R.string.meta_key_layer, mp3.getLayer());
        fo.getMetadata().putIfPresent(FileType.MetadataTag.BITRATE, R.string.meta_key_bitrate, Integer.toString(mp3.getBitrate()));

        // Duration is stored only when positive, formatted as elapsed time; for example, 185
        // seconds becomes 3:05.
        final long duration = mp3.getLengthInSeconds();

        if (duration > 0) {
            fo.getMetadata()
                            .putIfPresent(FileType.MetadataTag.DURATION, R.string.meta_key_duration,
                                            DateUtils.formatElapsedTime(duration));
        }

        // The size is whichever is further: the stream's reported end offset or the highest
        // position read.
        fo.setSize(Math.max(mp3.getEndOffset(), sis.getHighWaterMark()));

        // Default name, which fillFileInfo replaces only when it builds a non-empty one.
        fo.setName(String.format("Version %s, layer %s", mp3.getVersion(), mp3.getLayer()));

        try {
            fillFileInfo(fo, mp3);
        }

        catch (final Exception oops) {
            LogUtils.debug(LOG_TAG, "checkDataSafe()", oops, new Object[0]);
        }

        // Failures while reading tag details are logged and do not reject the file; exceptions
        // raised earlier in this method reach the caller.
        return true;
    }

    /**
     * Each field falls back to its ID3v1 value only when the ID3v2 value is empty.
     */
    private void fillFileInfo(FileObject fo, Mp3Stream mp3) {
        try {
            String title = null, artist = null, album = null, date = null, time = null;

            if (mp3.hasId3v2Tag()) {
                title = mp3.getId3v2Tag().getTitle();
                artist = mp3.getId3v2Tag().getArtist();
                album = mp3.getId3v2Tag().getAlbum();

                fillCoverInfo(fo, mp3);

            }

            if (mp3.hasId3v1Tag()) {

                if (StringUtils.isEmpty(title)) {
                    title = mp3.getId3v1Tag().getTitle();
                }

                if (StringUtils.isEmpty(artist)) {
                    artist = mp3.getId3v1Tag().getArtist();
                }

                if (StringUtils.isEmpty(album)) {
                    album = mp3.getId3v1Tag().getAlbum();
                }
            }

            final StringBuilder sb = new StringBuilder();

            fo.getMetadata().putIfPresent(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, artist);
            fo.getMetadata().putIfPresent(FileType.MetadataTag.TITLE, R.string.meta_key_title, title);
            fo.getMetadata().putIfPresent(FileType.MetadataTag.ALBUM, R.string.meta_key_album, album);

            // The name is artist, album and title joined by " - ". When appendNonEmpty returns
            // false, the TIME and TDAT frames are tried instead.
            if (!CharsetUtils.appendNonEmpty(sb, " - ", artist, album, title)) {

                if (mp3.hasId3v2Tag() && (mp3.getId3v2Tag().getFrameSets() != null)) {

                    final ID3v2FrameSet tmTimeFrame = mp3.getId3v2Tag().getFrameSets().get("TIME");
                    final ID3v2FrameSet tmDateFrame = mp3.getId3v2Tag().getFrameSets().get("TDAT");

                    if ((tmTimeFrame != null) && (tmTimeFrame.getFrames() != null)
                                    && (tmTimeFrame.getFrames().size() > 0)) {
                        time = CharsetUtils.decodeUtf8(tmTimeFrame.getFrames().get(0).getData(), 3,
                                        tmTimeFrame.getFrames().get(0).getDataLength() - 4);
                    }

                    if ((tmDateFrame != null) && (tmDateFrame.getFrames() != null)
                                    && (tmDateFrame.getFrames().size() > 0)) {
                        date = CharsetUtils.decodeUtf8(tmDateFrame.getFrames().get(0).getData(), 3,
                                        tmDateFrame.getFrames().get(0).getDataLength() - 4);
                    }
                }

                CharsetUtils.appendNonEmpty(sb, " - ", date, time);

                // DATE and TIME are recorded only on this fallback path.
                fo.getMetadata().putIfPresent(FileType.MetadataTag.DATE, R.string.meta_key_date, date);
                fo.getMetadata().putIfPresent(FileType.MetadataTag.TIME, R.string.meta_key_time, time);
            }

            final String name = sb.toString();

            if (StringUtils.isNotEmpty(name)) {
                fo.setName(name);
            }
        }

        catch (final Exception oops) {
            LogUtils.error(LOG_TAG, "fillFileInfo()", oops, new Object[0]);
        }
    }

    /**
     * Stores where the cover picture's data sits (tag offset plus the frame's data offset), its
     * length, and the tag's obsolete-format and unsynchronisation flags. 0 is passed as the label
     * resource, and any error leaves these entries unset.
     */
    private void fillCoverInfo(FileObject fo, Mp3Stream mp3) {

        try {

            if (mp3.hasId3v2Tag()) {

                final ID3v2Frame frame = mp3.getAlbumImageFrame();

                if (frame != null) {

                    fo.getMetadata().putIfPresent(FileType.MetadataTag.INT_MP3_COVER_OFFSET, 0,
                                    Integer.valueOf(mp3.getTagOffset() + mp3.getFrameDataOffset(frame)));
                    fo.getMetadata().putIfPresent(FileType.MetadataTag.INT_MP3_COVER_SIZE, 0,
                                    Integer.valueOf(frame.getDataLength()));

                    final boolean obso = mp3.getId3v2Tag().getObseleteFormat();
                    fo.getMetadata().putIfPresent(FileType.MetadataTag.INT_MP3_COVER_OBSOLETE, 0, Boolean.valueOf(obso));

                    final boolean sync = mp3.getId3v2Tag().hasUnsynchronisation();
                    fo.getMetadata().putIfPresent(FileType.MetadataTag.INT_MP3_COVER_SYNC, 0, Boolean.valueOf(sync));
                }
            }
        }

        catch (final Exception oops) {

        }
    }

    /**
     * Matches the ID3 bytes, a major version byte of 2, 3 or 4, and a revision byte of 0.
     */
    private boolean isMp3Header(byte[] data, int fileOffset) {
        if (startsWithAt(SIGNATURE, data, fileOffset)) {
            if (((data[fileOffset + 3] == 2) || (data[fileOffset + 3] == 3) || (data[fileOffset + 3] == 4))
                            && (data[fileOffset + 4] == 0)) {
                return true;
            }
        }

        return false;
    }
}
