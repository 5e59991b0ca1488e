package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.e.c.c.g_2;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.util.FileUtils;
import tiny.lib.log.LogUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
public abstract class ImageAnalyzer extends TimeLimitedAnalyzer {

    static byte[] SIGNATURE_1 = {
        };

    static byte[] SIGNATURE_2 = {
        };

    static byte[] SIGNATURE_3 = {
        };

    static byte[] SIGNATURE_4 = {
        };

    public ImageAnalyzer(Context context) {
        super(context);
    }

    @Override
    public boolean detect(FileObject fo, byte[] data, int filePosition) throws Exception {
        if (startsWith2(SIGNATURE_1, data, filePosition) || startsWith2(SIGNATURE_2, data, filePosition)
                        || startsWith2(SIGNATURE_3, data, filePosition) || startsWith2(SIGNATURE_4, data, filePosition)) {
            fo.setType(FileType.JPG);
            fo.setDateModified(30 * 1024 * 1024);
            return true;
        }
        return false;
    }

    @Override
    public boolean analyzeContent(FileObject fo, byte[] data, int filePosition) throws Exception {

        final SeekableInputStream sis = fo.newOperation(fo.getStorageHandler());

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(sis, null, options);

        if ((options.outHeight == 0) || (options.outWidth == 0)) {
            LogUtils.debug("", "Found: %sx%s", new Object[]{options.outWidth, options.outHeight});
            sis.close();
            return false;
        }

        // assume 30 MB
        fo.setDateModified(30 * 1024 * 1024);

        final Bitmap bmp;
        try {
            sis.seekTo(0);

            // Calculate inSampleSize
            final int outWidth = options.outWidth;
            final int outHeight = options.outHeight;
            FileUtils.calculateInSampleSize(options, 128, 128);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(sis, null, options);

            if (bmp != null) {
                fo.setSize(sis.getPosition());

                fo.getMetadata().put(FileType.MetadataTag.WIDTH, R.string.meta_key_width, outWidth);
                fo.getMetadata().put(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, outHeight);
                fo.getMetadata().put(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
                                String.format(Locale.getDefault(), "", outWidth, outHeight));


                sis.seekTo(0);
                extractMetadata(fo, sis);
            }
        }

        catch (final Throwable oops) {
            sis.close();
            return false;
        }

        sis.close();
        return bmp != null;
    }

    protected void extractMetadata(FileObject fo, SeekableInputStream sis) {
        extractExifMetadata(fo, (InputStream) sis);
    }

    /**
     * Reads EXIF dates and camera details from the stream into the file's name and metadata. Errors are ignored.
     */
    public void extractExifMetadata(FileObject fo, InputStream is) {

        final com.e.c.d_2 exifData;

        try {
            exifData = com.e.a.a_2.a(is);
        }

        catch (final Exception oops) {
            return;
        }

        g_2 ed = null;
        com.e.c.c.b_2 id = null;

        if (exifData != null) {
            try {
                ed = exifData.b(g_2.class);
            }

            catch (final Exception oops) {
                ed = null;
            }

            if (ed != null) {
                try {
                    final Date date = ed.j(36867);
                    if (date != null) {
                        fo.setName(DateFormat.getDateInstance().format(date));
                    }
                }

                catch (final Exception oops) {

                }
            }

            try {
                id = exifData.b(com.e.c.c.b_2.class);
            }

            catch (final Exception oops) {
                id = null;
            }

            if (id != null) {
                try {
                    final Date date = id.j(306);
                    if (date != null) {
                        fo.setName(DateFormat.getDateInstance().format(date));
                    }
                }

                catch (final Exception oops) {

                }
            }
        }

        try {

            if (id != null) {
                final Date date = id.j(306);
                String dateTime = date != null ? DateFormat.getDateInstance().format(date) : null;

                if (date != null) {
                    fo.setName(dateTime);
                }

                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created,
                                                dateTime);
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.CAMERA, R.string.meta_key_camera,
                                                id.m(272));
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.SOFTWARE, R.string.meta_key_software,
                                                id.m(305));
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.ARTIST, R.string.meta_key_artist,
                                                id.m(315));
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.COPYRIGHT, R.string.meta_key_copyright,
                                                id.m(33432));
            }

            if (ed != null) {
                final Date date = ed.j(36867);
                String dateTime = date != null ? DateFormat.getDateInstance().format(date) : null;

                if (date != null) {
                    fo.setName(dateTime);
                }

                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created,
                                                dateTime);
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.LENS,
                                                R.string.meta_key_lens,
                                                ed.m(65002));
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.LENS_MODEL,
                                                R.string.meta_key_lens_model,
                                                ed.m(42036));
                fo
                                .getMetadata()
                                .put(FileType.MetadataTag.CAMERA_OWNER,
                                                R.string.meta_key_camera_owner,
                                                ed.m(42032));
            }
        }

        catch (final Exception oops) {

        }
    }
}
