/*
 * A FrameLayout that records the found file and the volume set on it. The setters only store the
 * values, null clears either one, and nothing is redrawn when they change.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.StorageVolume

/**
 * The thumbnail frame of a found-file row (holds the row's image, draws its foreground over it);
 * it knows which file and volume it shows.
 */
class ThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var item: FileObject? = null

    private var volume: StorageVolume? = null

    fun setItem(item: FileObject?) {
        this.item = item
    }

    fun setVolume(volume: StorageVolume?) {
        this.volume = volume
    }
}
