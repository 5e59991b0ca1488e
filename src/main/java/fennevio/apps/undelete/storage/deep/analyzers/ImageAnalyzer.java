package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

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

    // JPEG: start of image, then the first marker
    static byte[] SIGNATURE_1 = {
        (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDB };

    /**
     * SIGNATURE_1 ends in the quantization-table marker; this signature ends in APP0, as used by
     * JFIF files.
     */
    static byte[] SIGNATURE_2 = {
        (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0 };

    /**
     * Ends in APP1, the segment that carries EXIF data.
     */
    static byte[] SIGNATURE_3 = {
        (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1 };

    /**
     * Ends in the APP14 marker.
     */
    static byte[] SIGNATURE_4 = {
        (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xEE };

    public ImageAnalyzer(Context context) {
        super(context);
    }

    /**
     * Any of the four prefixes at filePosition marks the object as JPG.
     */
    @Override
    public boolean detect(FileObject fo, byte[] data, int filePosition) throws Exception {
        if (startsWithAt(SIGNATURE_1, data, filePosition) || startsWithAt(SIGNATURE_2, data, filePosition)
                        || startsWithAt(SIGNATURE_3, data, filePosition) || startsWithAt(SIGNATURE_4, data, filePosition)) {
            fo.setType(FileType.JPG);
            // The value passed is 30 × 1024 × 1024 = 31,457,280; analyzeContent passes the same
            // value again.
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
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so a stream
        // it cannot parse shows up as zero dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(sis, null, options);

        // A zero dimension means BitmapFactory could not read the header, so the stream is closed
        // and the candidate rejected.
        if ((options.outHeight == 0) || (options.outWidth == 0)) {
            LogUtils.debug("ImageAnalyzer", "Found: %sx%s", new Object[]{options.outWidth, options.outHeight});
            sis.close();
            return false;
        }

        // assume 30 MB
        fo.setDateModified(30 * 1024 * 1024);

        final Bitmap bmp;
        try {
            // The bounds pass consumed the stream, so it is rewound before the real decode.
            sis.seekTo(0);

            // Calculate inSampleSize
            final int outWidth = options.outWidth;
            // The full-size dimensions are saved first, because the second decode overwrites
            // outWidth and outHeight with the size of the sampled bitmap.
            final int outHeight = options.outHeight;
            FileUtils.calculateInSampleSize(options, 128, 128);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(sis, null, options);

            if (bmp != null) {
                // The stream position after the decode is taken as the file size.
                fo.setSize(sis.getPosition());

                fo.getMetadata().putIfPresent(FileType.MetadataTag.WIDTH, R.string.meta_key_width, outWidth);
                fo.getMetadata().putIfPresent(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, outHeight);
                fo.getMetadata().putIfPresent(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
                                String.format(Locale.getDefault(), "%dx%d", outWidth, outHeight));


                // The stream is rewound again so the EXIF reader starts at the first byte.
                sis.seekTo(0);
                extractMetadata(fo, sis);
            }
        }

        catch (final Throwable oops) {
            // Any Throwable, including an OutOfMemoryError from decoding, rejects the candidate
            // after the stream is closed.
            sis.close();
            return false;
        }

        sis.close();
        return bmp != null;
    }

    /**
     * Hook for subclasses to add format-specific metadata; by default only EXIF data is read.
     */
    protected void extractMetadata(FileObject fo, SeekableInputStream sis) {
        extractExifMetadata(fo, sis);
    }

    /**
     * Reads EXIF dates and camera details from the stream into the file's name and metadata. Errors are ignored.
     */
    public void extractExifMetadata(FileObject fo, InputStream is) {

        final Metadata exifData;

        try {
            // If the reader cannot parse the stream, extraction ends with nothing recorded.
            exifData = ImageMetadataReader.readMetadata(is);
        }

        catch (final Exception oops) {
            return;
        }

        ExifSubIFDDirectory ed = null;
        ExifIFD0Directory id = null;

        // This block names the file from the SubIFD original date and then the IFD0 date. The
        // block below repeats this in reverse order, so the SubIFD original date wins when both
        // exist.
        if (exifData != null) {
            try {
                ed = exifData.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            }

            catch (final Exception oops) {
                ed = null;
            }

            if (ed != null) {
                try {
                    final Date date = ed.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    if (date != null) {
                        // Formats with the default locale's date style, so the name carries no
                        // time of day.
                        fo.setName(DateFormat.getDateInstance().format(date));
                    }
                }

                catch (final Exception oops) {

                }
            }

            try {
                id = exifData.getFirstDirectoryOfType(ExifIFD0Directory.class);
            }

            catch (final Exception oops) {
                id = null;
            }

            if (id != null) {
                try {
                    final Date date = id.getDate(ExifIFD0Directory.TAG_DATETIME);
                    if (date != null) {
                        fo.setName(DateFormat.getDateInstance().format(date));
                    }
                }

                catch (final Exception oops) {

                }
            }
        }

        // One try covers all the puts, so an exception from any getter skips the remaining fields.
        try {

            if (id != null) {
                final Date date = id.getDate(ExifIFD0Directory.TAG_DATETIME);
                String dateTime = date != null ? DateFormat.getDateInstance().format(date) : null;

                if (date != null) {
                    fo.setName(dateTime);
                }

                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created,
                                                dateTime);
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.CAMERA, R.string.meta_key_camera,
                                                id.getString(ExifIFD0Directory.TAG_MODEL));
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.SOFTWARE, R.string.meta_key_software,
                                                id.getString(ExifIFD0Directory.TAG_SOFTWARE));
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.ARTIST, R.string.meta_key_artist,
                                                id.getString(ExifIFD0Directory.TAG_ARTIST));
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.COPYRIGHT, R.string.meta_key_copyright,
                                                id.getString(ExifIFD0Directory.TAG_COPYRIGHT));
            }

            // DATE_CREATED is passed again here, from the SubIFD original date, after the IFD0
            // date above.
            if (ed != null) {
                final Date date = ed.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                String dateTime = date != null ? DateFormat.getDateInstance().format(date) : null;

                if (date != null) {
                    fo.setName(dateTime);
                }

                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created,
                                                dateTime);
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.LENS,
                                                R.string.meta_key_lens,
                                                ed.getString(ExifSubIFDDirectory.TAG_LENS));
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.LENS_MODEL,
                                                R.string.meta_key_lens_model,
                                                ed.getString(ExifSubIFDDirectory.TAG_LENS_MODEL));
                fo
                                .getMetadata()
                                .putIfPresent(FileType.MetadataTag.CAMERA_OWNER,
                                                R.string.meta_key_camera_owner,
                                                ed.getString(ExifSubIFDDirectory.TAG_CAMERA_OWNER_NAME));
            }
        }

        catch (final Exception oops) {

        }
    }
}
