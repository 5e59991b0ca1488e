package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import com.h.a.m;
import com.h.a.n;
import com.h.a.s;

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
        
    };

    public Mp3Analyzer(Context context) {
        super(context);
    }

    @Override
    public boolean detect(FileObject fo, byte[] data, int filePosition) throws Exception {
        if (isMp3Header(data, filePosition)) {
            fo.setType(FileType.MP3);
            fo.setDateModified(250 * 1024 * 1024);
            return true;
        }
        return false;
    }

    @Override
    public boolean analyzeContent(FileObject fo, byte[] data, int filePosition) throws Exception {

        LogUtils.debug(LOG_TAG, "checkData(): working on mp3...");
        final SeekableInputStream sis = fo.newOperation(fo.getStorageHandler());
        final s mp3 = new s(sis, 64 * 1024, true);

        LogUtils.debug(LOG_TAG, "checkData(): done : start %s, end %s", new Object[]{mp3.a(), mp3.b()});

        fo.getMetadata().put(FileType.MetadataTag.VERSION, R.string.meta_key_version, mp3.g());
        fo.getMetadata().put(FileType.MetadataTag.LAYER, R.string.meta_key_layer, mp3.f());
        fo.getMetadata().put(FileType.MetadataTag.BITRATE, R.string.meta_key_bitrate, Integer.toString(mp3.e()));

        final long duration = mp3.d();

        if (duration > 0) {
            fo.getMetadata()
                            .put(FileType.MetadataTag.DURATION, R.string.meta_key_duration,
                                            DateUtils.formatElapsedTime(duration));
        }

        fo.setSize(Math.max(mp3.b(), sis.getHighWaterMark()));

        fo.setName(String.format("Version %s, layer %s", mp3.g(), mp3.f()));

        try {
            fillFileInfo2(fo, mp3);
        }

        catch (final Exception oops) {
            LogUtils.debug(LOG_TAG, "checkDataSafe()", oops, new Object[0]);
        }

        return true;
    }

    private void fillFileInfo2(FileObject fo, s mp3) {
        try {
            String title = null, artist = null, album = null, date = null, time = null;

            if (mp3.k()) {
                title = mp3.l().f();
                artist = mp3.l().e();
                album = mp3.l().g();

                fillCoverInfo(fo, mp3);

            }

            if (mp3.i()) {

                if (StringUtils.isEmpty(title)) {
                    title = mp3.j().f();
                }

                if (StringUtils.isEmpty(artist)) {
                    artist = mp3.j().e();
                }

                if (StringUtils.isEmpty(album)) {
                    album = mp3.j().g();
                }
            }

            final StringBuilder sb = new StringBuilder();

            fo.getMetadata().put(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, artist);
            fo.getMetadata().put(FileType.MetadataTag.TITLE, R.string.meta_key_title, title);
            fo.getMetadata().put(FileType.MetadataTag.ALBUM, R.string.meta_key_album, album);

            if (!CharsetUtils.appendNonEmpty(sb, "", artist, album, title)) {

                if (mp3.k() && (mp3.l().c() != null)) {

                    final n tmTimeFrame = (n) mp3.l().c().get("TIME");
                    final n tmDateFrame = (n) mp3.l().c().get("TDAT");

                    if ((tmTimeFrame != null) && (tmTimeFrame.b() != null)
                                    && (tmTimeFrame.b().size() > 0)) {
                        time = CharsetUtils.decodeUtf8(((m) tmTimeFrame.b().get(0)).e(), 3,
                                        ((m) tmTimeFrame.b().get(0)).c() - 4);
                    }

                    if ((tmDateFrame != null) && (tmDateFrame.b() != null)
                                    && (tmDateFrame.b().size() > 0)) {
                        date = CharsetUtils.decodeUtf8(((m) tmDateFrame.b().get(0)).e(), 3,
                                        ((m) tmDateFrame.b().get(0)).c() - 4);
                    }
                }

                CharsetUtils.appendNonEmpty(sb, "", date, time);

                fo.getMetadata().put(FileType.MetadataTag.DATE, R.string.meta_key_date, date);
                fo.getMetadata().put(FileType.MetadataTag.TIME, R.string.meta_key_time, time);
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

    private void fillCoverInfo(FileObject fo, s mp3) {

        try {

            if (mp3.k()) {

                final m frame = mp3.l().h();

                if (frame != null) {

                    fo.getMetadata().putInternal(FileType.MetadataTag.INT_MP3_COVER_OFFSET, 0,
                                    Integer.valueOf((int) (mp3.a + frame.b)));
                    fo.getMetadata().putInternal(FileType.MetadataTag.INT_MP3_COVER_SIZE, 0,
                                    Integer.valueOf(frame.c()));

                    final boolean obso = mp3.l().a();
                    fo.getMetadata().putInternal(FileType.MetadataTag.INT_MP3_COVER_OBSOLETE, 0, Boolean.valueOf(obso));

                    final boolean sync = mp3.l().d();
                    fo.getMetadata().putInternal(FileType.MetadataTag.INT_MP3_COVER_SYNC, 0, Boolean.valueOf(sync));
                }
            }
        }

        catch (final Exception oops) {

        }
    }

    private boolean isMp3Header(byte[] data, int fileOffset) {
        if (startsWith2(SIGNATURE, data, fileOffset)) {
            if (((data[fileOffset + 3] == 2) || (data[fileOffset + 3] == 3) || (data[fileOffset + 3] == 4))
                            && (data[fileOffset + 4] == 0)) {
                return true;
            }
        }

        return false;
    }
}
