/*
 * A SurfaceView that forwards its surface-created event to one replaceable callback and sizes
 * itself to the video of an attached MediaPlayer. surfaceReady records whether the surface exists,
 * so a callback set late is called at once; setup stores the player and requests a layout so
 * onMeasure can use the video's size.
 */
package fennevio.apps.undelete.ui.widgets

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * The surface a video preview plays on: the surface callback gets the holder once the surface
 * exists (at once when it already does), and the view keeps the video's aspect ratio.
 */
class ExVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    private var surfaceCallback: (SurfaceHolder) -> Unit = {}
    private var player: MediaPlayer? = null
    private var surfaceReady = false

    init {
        holder.addCallback(this)
    }

    fun setSurfaceCallback(callback: (SurfaceHolder) -> Unit) {
        surfaceCallback = callback
        if (surfaceReady) callback(holder)
    }

    fun setup(player: MediaPlayer) {
        this.player = player
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val videoWidth = player?.videoWidth ?: 0
        val videoHeight = player?.videoHeight ?: 0
        // With no player, or before the video's size is known, the view measures like a plain
        // SurfaceView.
        if (videoWidth <= 0 || videoHeight <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var width = getDefaultSize(videoWidth, widthMeasureSpec)
        var height = getDefaultSize(videoHeight, heightMeasureSpec)
        // Shrinks the side that would break the aspect ratio: 1920×1080 video in a 1000×1000 space
        // has 1920·1000 > 1000·1080, so height becomes 1000·1080/1920 = 562.
        if (videoWidth * height > width * videoHeight) height = width * videoHeight / videoWidth
        else width = height * videoWidth / videoHeight
        setMeasuredDimension(width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        surfaceCallback(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }
}
