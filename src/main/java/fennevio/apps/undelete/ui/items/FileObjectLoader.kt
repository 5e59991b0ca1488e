/*
 * Supplies list-row thumbnails for file objects through a smoothie ItemLoader, and the
 * ArrayAdapter that binds each row's name, size, metadata line and thumbnail. The loader decodes a
 * small image that depends on the item's type category, falls back to a tinted type icon, and
 * stores the result in a memory cache. The adapter gets that same cache from createAdapter, so
 * getView can show a finished thumbnail at once. The loader's displayItem later fills any row
 * whose image was still missing. The media retriever is shared, so its calls are funnelled through
 * one executor.
 */
package fennevio.apps.undelete.ui.items

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.PreviewActivity
import fennevio.apps.undelete.ui.base.ThumbnailView
import fennevio.apps.undelete.ui.fragments.FileListFragment
import fennevio.apps.undelete.util.FileUtils
import nl.siegmann.epublib.epub.EpubReader
import org.lucasr.smoothie.ItemLoader
import tiny.lib.kt.util.DisplayUtils
import tiny.lib.kt.ext.logError
import tiny.lib.kt.ext.logWarning
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.misc.app.BaseViewHolder
import tiny.lib.misc.util.cache.MemoryCache
import java.util.Formatter
import java.util.concurrent.ExecutorService

public class FileObjectLoader(private val context: Context ) : ItemLoader<FileObject, Drawable>() {

    companion object

    /**
     * Capacity is 30% of the maximum heap in the units sizeOf returns, which are bytes for
     * bitmaps: a 256 MB heap gives a budget of about 76.8 MB.
     */
    class ThumbnailCache: MemoryCache<FileObject, Drawable>( Math.round( 0.3f * Runtime.getRuntime().maxMemory() ).toInt()) {

        override fun sizeOf(key: FileObject?, value: Drawable?): Int {
            // Non-bitmap drawables count as a single unit
            if (value is BitmapDrawable) {
                // Byte size is row stride times height, so a 120x120 ARGB_8888 bitmap counts 480 *
                // 120 = 57,600. A drawable without a bitmap counts 0.
                return (value.getBitmap()?.getRowBytes()?:0) * (value.getBitmap()?.getHeight()?:0)
            }
            return 1
        }
    }

    private val thumbnailColor = context.getResources().getColor(R.color.thumbnails_color)
    /**
     * SRC_ATOP keeps the icon's alpha shape but paints its visible pixels in the thumbnail colour.
     */
    private val tintFilter = PorterDuffColorFilter(thumbnailColor, PorterDuff.Mode.SRC_ATOP)
    private val thumbnailCache = ThumbnailCache()

    /**
     * Created on first use, then reused for every media item.
     */
    private val metadataRetriever : MediaMetadataRetriever by lazy {
        MediaMetadataRetriever()
    }

    public val mmr : MediaMetadataRetriever
        get() = metadataRetriever

    /**
     * Each override hands off to a private helper, so the library's hooks map onto item lookup,
     * loading, cache lookup and display.
     */
    override fun getItemParams(adapter: Adapter?, position: Int): FileObject = getFileObject(adapter, position)
    override fun loadItem(data: FileObject?) = loadThumbnail(data)
    override fun loadItemFromMemory(data: FileObject?) = getCachedThumbnail(data)
    override fun displayItem(view: View?, result: Drawable?, fromLoaderCallback: Boolean) = setThumbnail(view, result, fromLoaderCallback)

    public fun getFileObject(adapter: Adapter?, position: Int): FileObject {
        // Casting to the non-null FileObject throws if the adapter is null or the item is not a
        // FileObject.
        return adapter?.getItem(position) as FileObject
    }

    private val executor: ExecutorService = AppContextHolder.threads.newExecutor()

    /**
     * Tries a type-specific preview first and uses the tinted type icon when none is produced. It
     * caches any non-null result, so it returns null only for a null object or an unavailable
     * icon.
     */
    private fun loadThumbnail(displayObject: FileObject?): Drawable? {
        if (displayObject == null) return null

        var cachedThumbnailDrawable: Drawable? = null

        if (displayObject.type.category == 1) {
            // Category 1 items are decoded straight from the file, resampled toward a 40dp square.
            val bitmap = FileUtils.decodeAndResample(displayObject, DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40))
            if (bitmap != null)
                cachedThumbnailDrawable = BitmapDrawable(bitmap)
            } else if (displayObject.type.category == 2 || displayObject.type.category == 4) {
                // The retriever is shared, so it is only used on the executor's thread
                val future = executor.submit(Runnable {
                    try {
                        // The media source is set anew for each item, because the retriever is
                        // reused across items.
                        val mds = displayObject.openMediaDataSource()
                        mmr.setDataSource(mds)

                        var bmp: Bitmap? = null
                        // Embedded artwork wins. Otherwise the retriever's chosen frame is tried,
                        // and then the frame at time 0.
                        val art = mmr.getEmbeddedPicture()
                        if (art != null) {
                            bmp = BitmapFactory.decodeByteArray(art, 0, art.size)
                            cachedThumbnailDrawable = BitmapDrawable(bmp)
                        } else {
                            bmp = mmr.getFrameAtTime()
                            if (bmp == null)
                                bmp = mmr.getFrameAtTime(0)

                            if (bmp != null) {
                                cachedThumbnailDrawable = BitmapDrawable(bmp)
                            }
                        }

                        mds.close()

                    } catch (e: Exception) {
                        logError("Error", e)
                    }
                })
                // Blocks until the runnable finishes, which also makes its write to
                // cachedThumbnailDrawable visible here before the value is read.
                future.get()

            } else {
                // APK items keep a null drawable and fall through to the icon.
                if (displayObject.type === FileType.APK) {
                    // no preview for APK files
                } else if (displayObject.type === FileType.EPUB) {
                    // The stream is opened outside the try so that the finally block can close it
                    // on every path after a successful open.
                    val epubin = displayObject.openStream()

                    try {
                        val book = EpubReader().readEpub(epubin, "UTF-8")
                        val r = book.coverImage
                        if (r != null) {
                            val coverImage = r.data

                            // The cover bytes are resampled to the same 40dp bounds as category 1
                            // images.
                            val bitmap = FileUtils.decodeAndResample(coverImage, displayObject, DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40))
                            if (bitmap != null)
                                cachedThumbnailDrawable = BitmapDrawable(bitmap)
                        }

                    } catch( e: Throwable ) {
                        logWarning("decodeThumbnail", e)

                    } finally {
                        epubin.close()
                    }
                }
            }

            if (cachedThumbnailDrawable == null) {
                val icon = context.getResources()?.getDrawable(displayObject.type.thumbResId)
                if (icon != null) {
                    // mutate() gives this drawable its own state, so the colour filter does not
                    // tint other drawables loaded from the same resource.
                    val tintedIcon = icon.mutate()
                    if (tintedIcon != null) {
                        tintedIcon.setColorFilter(tintFilter)
                        cachedThumbnailDrawable = FileListFragment.WrappedDrawable(tintedIcon)
                    }
                }
            }

            if (cachedThumbnailDrawable != null) {
                // Only non-null results are cached, so a later load of the same object retries.
                thumbnailCache.put(displayObject, cachedThumbnailDrawable!!)
            }

            return cachedThumbnailDrawable
        }

    private fun getCachedThumbnail(key: FileObject?): Drawable? {
        // See if it's cached
        return thumbnailCache.get(key)
    }

    /**
     * Replacing the drawable is skipped when it is already shown, which avoids a needless reset of
     * the ImageView.
     */
    private fun setThumbnail(v: View?, d: Drawable?, fromLoader: Boolean) {
        if (v != null) {
            val v = BaseViewHolder.getHolder(v) as ViewHolder
            if (v.image.getDrawable() != d)
                v.image.setImageDrawable(d)
        }
    }

    public fun createAdapter(objects: List<FileObject>, volume: StorageVolume? = null, clicker: (Int) -> Unit = {}): FileObjectAdapter {
        // Preview is always off for adapters built here, and they share this loader's thumbnail
        // cache.
        return FileObjectAdapter(context, thumbnailCache, volume, objects, clicker, false)
    }



    /**
     * The casts fail at construction if the inflated layout's views have different types.
     */
    public class ViewHolder(root: View) : BaseViewHolder(root) {
        public val thumbnail: ThumbnailView   = findViewByIdEx(R.id.imagePanel) as ThumbnailView
        public val image: ImageView           = findViewByIdEx(R.id.image) as ImageView
        public val name: TextView             = findViewByIdEx(R.id.name) as TextView
        public val size: TextView             = findViewByIdEx(R.id.size) as TextView
        public val advanced: TextView         = findViewByIdEx(R.id.advanced) as TextView
        private val debugInfo: TextView       = findViewByIdEx(R.id.debugInfo) as TextView
    }

    public class FileObjectAdapter(context: Context,
        private val cache: MemoryCache<FileObject, Drawable>,
        public val volume: StorageVolume?,
        private val objects: List<FileObject>,
        private val clicker: (Int) -> Unit,
        private val previewEnabled: Boolean

    ) : ArrayAdapter<FileObject>(context, 0, objects) {

        /**
         * These buffers are reused for every row, so getView must run on a single thread.
         */
        private val inflater = LayoutInflater.from(getContext())
        private val formatBuffer = StringBuilder(100)
        private val formatter = Formatter(formatBuffer)
        private val sizeBuffer = StringBuilder(50)
        private val sizePrefix = context.getString(R.string.fileSizePrefix)

        public override fun hasStableIds(): Boolean = true

        public override fun getItemId(position: Int): Long {
            // The item's state value serves as its stable id, with -1 when the item is missing.
            return getItem(position)?.getState()?.toLong() ?: -1L
        }

        public override fun getView(position: Int, view: View?, parent: ViewGroup): View {

            // The cast is to a nullable type, so a recycled view without a holder gives null and a
            // fresh row is inflated.
            var holder = if (view != null)
                BaseViewHolder.getHolder(view) as FileObjectLoader.ViewHolder?
            else
                null

            if (holder == null) {
                // The row is inflated against the parent without attaching, so it gets the
                // parent's layout params.
                holder = FileObjectLoader.ViewHolder(inflater.inflate(R.layout.file_object_list_item, parent, false)!!)
            }

            val item = getItem(position)
            if (item != null) {
                holder!!.name.setText(item.getDisplayName())

                holder!!.thumbnail.setItem(item)
                holder!!.thumbnail.setVolume(volume)

                if( previewEnabled ) {
                    holder!!.thumbnail.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            getContext().startActivity(PreviewActivity.createIntent(item, volume))
                        }
                    })
                } else {
                    // A recycled row may have been clickable before, so click handling and the
                    // foreground are cleared explicitly.
                    holder!!.thumbnail.setClickable(false)
                    holder!!.thumbnail.setForeground(null)
                }

                // The Formatter appends into formatBuffer, so the buffers are cleared first to
                // keep the previous row's text out.
                formatBuffer.setLength(0)
                sizeBuffer.setLength(0)

                holder!!.size.setText(sizePrefix + " " + FileUtils.formatSize(getContext(), formatter, item.getSize2(), false))

                var md : FileType.MetadataTag? = null

                // Only the first tag with a range is shown, in whatever order the metadata keys
                // iterate.
                for( mdt in item.metadata.keys ) {
                    if( mdt.hasRange ) {
                        md = mdt
                        break
                    }
                }

                if( md != null ) {
                    holder?.advanced?.setVisibility(View.VISIBLE)

                    // The tag's int is used as a string resource for the label, giving text such
                    // as "Label: value".
                    val mdText = "${getContext().getString(item.metadata.getInt(md))}: ${item.metadata.getValue(md)}"
                    holder!!.advanced.setText(mdText)

                } else {
                    // Hiding the line explicitly keeps a recycled row from showing the previous
                    // item's metadata.
                    holder.advanced.setVisibility(View.GONE)
                }

                // On a cache miss this sets null, which clears a recycled row's old image until
                // the loader displays the new one.
                holder!!.image.setImageDrawable(cache.get(item))
            }

            // The returned view is the mainItemView found through the holder, and the list later
            // hands this view back for reuse.
            return holder!!.findViewByIdEx(R.id.mainItemView)
        }




    }
}
