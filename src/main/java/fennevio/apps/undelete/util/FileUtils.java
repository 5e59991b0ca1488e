/*
 * Turns byte counts into short readable sizes and decodes recovered files into downsampled
 * bitmaps. Each decodeAndResample variant first skips a FileObject already in badFiles, then hands
 * a Callable to decodeWithin20Seconds on the shared executor. That Callable reads the image
 * bounds, sets inSampleSize through calculateInSampleSize, and decodes the pixels with the same
 * Options. An exception or a timeout puts the file in badFiles, so later decodes of it return null
 * at once. readBounds and decodeStream split the same two passes for callers that manage their own
 * streams.
 */
package fennevio.apps.undelete.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FileUtils {

    /**
     * All decodes share this pool of 20 threads. Each decode may run for at most 20 seconds.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * Runs a decode on the executor. The 20 seconds count from the decode's start, not from its
     * wait in the pool's queue, and a decode that is given up on is cancelled rather than keep
     * one of the pool's threads.
     */
    private static Bitmap decodeWithin20Seconds(ExecutorService executor, final Callable<Bitmap> decode) throws Exception {
        // The worker counts this down as its first step, so the caller's wait below covers only
        // the time spent queued.
        final CountDownLatch started = new CountDownLatch(1);
        final Future<Bitmap> task = executor.submit(new Callable<Bitmap>() {
            public Bitmap call() throws Exception {
                started.countDown();
                return decode.call();
            }
        });
        try {
            started.await();
            // A timeout throws TimeoutException, and a failure inside the decode arrives wrapped
            // in ExecutionException; the catch handles both.
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            // cancel(true) interrupts the worker if it is still running. Rethrowing lets the
            // calling decodeAndResample add the file to badFiles.
            task.cancel(true);
            throw e;
        }
    }

    /**
     * Files whose decode threw or timed out, matched by FileObject equality. Nothing removes
     * entries, so a file stays skipped for the life of the process.
     */
    private static HashSet<FileObject> badFiles = new HashSet<FileObject>();
    private static HashSet<String> badKeys = new HashSet<String>();

    /**
     * Format bytes to string.
     * 
     * @param formatter optional formatter to use
     * @param sizeBytes how many bytes.
     * @return formatted string
     */
    public static String formatSize(Context context, Formatter formatter, long sizeBytes, boolean shortForm) {

        // A formatter passed in keeps what it already holds, and the result is its whole output,
        // so pass null or a fresh formatter to get only this size.
        if (formatter == null)
            formatter = new Formatter(Locale.getDefault());

        // Without a context the unit name can't be read, so the result is empty.
        if (context == null)
            return "";

        final int unit = 1024;
        float bytes = sizeBytes;

        int resId = R.string.byteShort;
        // Each step moves up one unit once the value passes 900, dividing by 1024. For example,
        // 1,500,000 bytes becomes 1464.8 KB and then 1.43 MB. Because the cut is 900 rather than
        // 1024, 950 bytes already shows as 0.93 KB.
        if (bytes > 900) {
            resId = R.string.kilobyteShort;
            bytes /= unit;
        }
        if (bytes > 900) {
            resId = R.string.megabyteShort;
            bytes /= unit;
        }
        if (bytes > 900) {
            resId = R.string.gigabyteShort;
            bytes /= unit;
        }
        if (bytes > 900) {
            resId = R.string.terabyteShort;
            bytes /= unit;
        }
        if (bytes > 900) {
            resId = R.string.petabyteShort;
            bytes /= unit;
        }
        // Below 1 always gets two decimals. Below 10 gets one in short form and two otherwise,
        // below 100 gets none in short form and two otherwise, and 100 or more gets none. So 1.43
        // MB prints as 1.4 in short form.
        if (bytes < 1) {
            formatter.format("%.2f ", bytes);
        } else if (bytes < 10) {
            if (shortForm) {
                formatter.format("%.1f ", bytes);
            } else {
                formatter.format("%.2f ", bytes);
            }
        } else if (bytes < 100) {
            if (shortForm) {
                formatter.format("%.0f ", bytes);
            } else {
                formatter.format("%.2f ", bytes);
            }
        } else {
            formatter.format("%.0f ", bytes);
        }
        try {
            // The unit name goes into the formatter's Appendable. If that throws IOException, the
            // exception is ignored and the result holds only the number.
            formatter.out().append(context.getString(resId));
        }
        catch (IOException e) {
            // Ignore
        }
        return formatter.toString();
    }

    /**
     * Calculates the sample size for a bitmap, so the loaded bitmap is
     * close to {@code reqWidth} x {@code reqHeight}.
     * 
     * @param options the bounds of the original bitmap
     * @param reqWidth requied Width
     * @param reqHeight requied Height
     */
    public static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Sets inSampleSize only when the source exceeds the request in either dimension, and
        // leaves it as it was otherwise. The ratio uses the shorter side: a 4000x3000 image asked
        // for 400x400 is landscape, so 3000/400 = 7.5, which rounds to 8.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            if (options.outWidth > options.outHeight) {
                options.inSampleSize = Math.round((float)options.outHeight / (float)reqHeight);
            } else {
                options.inSampleSize = Math.round((float)options.outWidth / (float)reqWidth);
            }
        }
    }

    /**
     * Decode/resample a file.
     * 
     * @param file the file
     * @param wantedWidth {@link #calculateInSampleSize(BitmapFactory.Options, int, int)}
     * @param wantedHeight {@link #calculateInSampleSize(BitmapFactory.Options, int, int)}
     * @return An image resembling the specified file
     */
    public static Bitmap decodeAndResample(FileObject file, int wantedWidth, int wantedHeight) {
        return decodeAndResample(executor, file, wantedWidth, wantedHeight);
    }

    /**
     * Decode/resample a file from its stream.
     * 
     * @param file the file
     * @param is the stream of the file
     * @param reqWidth {@link #calculateInSampleSize(BitmapFactory.Options, int, int)}
     * @param reqHeight {@link #calculateInSampleSize(BitmapFactory.Options, int, int)}
     * @return An image resembling the specified file
     */
    public static Bitmap decodeAndResample(FileObject file, SeekableInputStream is, int reqWidth,
            int reqHeight) {

        return decodeAndResample(executor, file, is, reqWidth, reqHeight);
    }

    /**
     * The overloads without an executor use the shared 20-thread pool.
     */
    public static Bitmap decodeAndResample(byte[] bytes, FileObject file, int reqWidth, int reqHeight) {
        return decodeAndResample(executor, bytes, file, reqWidth, reqHeight);
    }

    public static Bitmap decodeAndResample(ExecutorService executor, final byte[] bytes,
            final FileObject file, int reqWidth, int reqHeight) {

        final int height = reqHeight;
        final int width = reqWidth;
        final byte[] imgBytes = bytes;
        // A file that failed before returns null without a new attempt.
        if (badFiles.contains(file)) {
            LogUtils.debug("Utils",
                    "decodeAndResample(): Dropping bad file object.");
            return null;
        }
        try {
            Bitmap image = decodeWithin20Seconds(executor, new Callable<Bitmap>() {
                public Bitmap call() throws Exception {
                    {

                        // Decode image size
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        // This bounds-only pass fills outWidth and outHeight without allocating
                        // pixels. Undecodable bytes leave them at -1, so the method returns null
                        // without adding the file to badFiles.
                        BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, o);

                        Bitmap image = null;
                        if (o.outWidth > 0 && o.outHeight > 0) {
                            calculateInSampleSize(o, width, height);
                            // inJustDecodeBounds has to be reset here, or the second decode would
                            // again return only bounds and no bitmap.
                            o.inJustDecodeBounds = false;
                            o.inInputShareable = true;
                            o.inPurgeable = true;
                            // Only for API 11+
                            if (Build.VERSION.SDK_INT >= 11) {
                                //Explicitly ask for an unmutable bmp
                                o.inMutable = false;
                            }
                            image = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, o);
                        }
                        return image;
                    }
                };
            });
            return image;
        }
        catch (Throwable e) {
            /*
             * Add file to bad files, so it is skipped on later calls
             */
            LogUtils.error("Utils", "decodeAndResample()", e, new Object[0]);
            // Throwable is caught, so any failure in the decode, including an error, and any
            // timeout mark the file bad.
            badFiles.add(file);
            return null;
        }
    }

    public static Bitmap decodeAndResample(ExecutorService executor, final FileObject file,
            final SeekableInputStream stream, int reqWidth, int reqHeight) {

        final int height = reqHeight;
        final int width = reqWidth;
        final SeekableInputStream is = stream;
        if (badFiles.contains(file)) {
            LogUtils.debug("Utils",
                    "decodeAndResample(): Dropping bad file object.");
            return null;
        }
        try {
            Bitmap image = decodeWithin20Seconds(executor, new Callable<Bitmap>() {
                public Bitmap call() throws Exception {
                    // Decode image size
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    // The bounds pass reads from the caller's stream, so seekTo(0) rewinds it
                    // before the pixel decode. The stream is left open for the caller to close.
                    BitmapFactory.decodeStream(is, null, o);

                    Bitmap image = null;
                    if (o.outWidth > 0 && o.outHeight > 0) {
                        calculateInSampleSize(o, width, height);
                        o.inJustDecodeBounds = false;
                        o.inInputShareable = true;
                        o.inPurgeable = true;
                        // Only for API 11+
                        if (Build.VERSION.SDK_INT >= 11) {
                            //Explicitly ask for an unmutable bmp
                            o.inMutable = false;
                        }
                        try {
                            is.seekTo(0);
                            image = BitmapFactory.decodeStream(is, new Rect(), o);
                        }
                        catch (IOException e) {
                            // A failed rewind returns null through the normal path, so this file
                            // is not added to badFiles.
                            return null;
                        }
                    }
                    return image;
                }
            });
            return image;
        }
        catch (Throwable e) {
            /*
             * Add file to bad files, so it is skipped on later calls
             */
            LogUtils.error("Utils", "decodeAndResample()", e, new Object[0]);
            badFiles.add(file);
            return null;
        }
    }

    /**
     * Reads from the stream to fill the bounds. decodeStream then needs a new or rewound stream,
     * together with these Options, which already carry inSampleSize.
     */
    public static BitmapFactory.Options readBounds(InputStream is, int wantedWidth, int wantedHeight) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, o);
        calculateInSampleSize(o, wantedWidth, wantedHeight);
        return o;
    }

    /**
     * Turns the bounds-only Options from readBounds into a full decode. Unlike decodeAndResample,
     * it has no timeout and no bad-file check, and it does not close the stream.
     */
    public static Bitmap decodeStream(InputStream is, BitmapFactory.Options o) {

        o.inJustDecodeBounds = false;
        o.inInputShareable = true;
        o.inPurgeable = true;
        // Only for API 11+
        if (Build.VERSION.SDK_INT >= 11) {
            // Explicitly ask for an unmutable bmp
            o.inMutable = false;
        }
        return BitmapFactory.decodeStream(is, new Rect(), o);
    }

    public static Bitmap decodeAndResample(ExecutorService executor, final FileObject file,
            int reqWidth, int reqHeight) {

        final int height = reqHeight;
        final int width = reqWidth;
        if (badFiles.contains(file)) {
            LogUtils.debug("Utils",
                    "decodeAndResample(): Dropping bad file object.");
            return null;
        }
        try {
            Bitmap image = decodeWithin20Seconds(executor, new Callable<Bitmap>() {
                public Bitmap call() throws Exception {
                    {
                        InputStream is = null;
                        try {
                            // Decode image size
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            is = file.openStream();
                            BitmapFactory.decodeStream(is, null, o);
                            // The first stream is closed after the bounds pass and a second one is
                            // opened for the pixels, so file.openStream() must return a stream
                            // that starts at the beginning on each call.
                            is.close();

                            Bitmap image = null;
                            if (o.outWidth > 0 && o.outHeight > 0) {
                                
                                // Dimensions are stored only when no DIMENSIONS entry exists yet.
                                // A 4000x3000 image stores width 4000, height 3000 and the text
                                // 4000x3000.
                                if(file.getMetadata().get(FileType.MetadataTag.DIMENSIONS) == null) {
                                    file.getMetadata().putEntry(
                                            FileType.MetadataTag.WIDTH, R.string.meta_key_width,  o.outWidth);
                                    file.getMetadata().putEntry(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, o.outHeight);
                                    file.getMetadata().putEntry(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
                                            String.format(Locale.getDefault(), "%sx%s", o.outWidth, o.outHeight));
                                }
                              
                                calculateInSampleSize(o, width, height);
                                o.inJustDecodeBounds = false;
                                o.inInputShareable = true;
                                o.inPurgeable = true;
                                // Only for API 11+
                                if (Build.VERSION.SDK_INT >= 11) {
                                    //Explicitly ask for an unmutable bmp
                                    o.inMutable = false;
                                }
                                is = file.openStream();
                                image = BitmapFactory.decodeStream(is, new Rect(), o);
                            }
                            return image;
                        }
                        finally {
                            // Closes the stream that is open last, which is the pixel stream once
                            // it has been opened, whether the decode returned or threw.
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                };
            });
            return image;
        }
        catch (Throwable e) {
            /*
             * Add file to bad files, so it is skipped on later calls
             */
            LogUtils.error("Utils", "decodeAndResample()", e, new Object[0]);
            badFiles.add(file);
            return null;
        }
    }
}
