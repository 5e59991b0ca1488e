/*
 * Drives a progress card's three views and a time-left estimate from one progress value. The
 * progress setter switches the bar between indeterminate and determinate and starts or clears the
 * clock. update and updatePercent set the value and the text together. Changing max rescales
 * nothing, so set it before progress.
 */
package fennevio.apps.undelete.ui.base

import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import fennevio.apps.undelete.R

/**
 * A progress card (an inflated R.layout.progress_scan_progress): a status line, a message line and
 * a bar. A value of -1 makes the bar indeterminate. While the bar advances, [remaining] estimates
 * the time left (an indeterminate value restarts it); [pause] and [resume] stop and restart that
 * clock. Use it on the UI thread.
 */
class ProgressHolder(val view: View) {
    private val statusView = view.findViewById<TextView>(R.id.progressStatus)!!
    private val messageView = view.findViewById<TextView>(R.id.progressMessage)!!
    private val bar = view.findViewById<ProgressBar>(R.id.progressBar)!!

    /**
     * For both clocks, 0 means unset: startTime holds when the first positive progress came, and
     * pausedAt holds when pause was called.
     */
    private var startTime = 0L
    private var pausedAt = 0L

    var max: Int
        get() = bar.max
        set(value) {
            bar.max = value
        }

    var progress: Int = -1
        set(value) {
            field = value
            isIndeterminate = value < 0
            // A negative value clears the clock, so the next positive value starts a fresh
            // estimate; 0 shows an empty bar but does not start the clock.
            if (value < 0) startTime = 0L
            else {
                if (startTime == 0L && value > 0) startTime = SystemClock.elapsedRealtime()
                bar.progress = value
            }
        }

    var isIndeterminate: Boolean
        get() = bar.isIndeterminate
        set(value) {
            bar.isIndeterminate = value
        }

    var status: CharSequence?
        get() = statusView.text
        set(value) {
            statusView.text = value
        }

    var message: CharSequence?
        get() = messageView.text
        set(value) {
            messageView.text = value
        }

    fun setStatus(res: Int) {
        status = view.context.getString(res)
    }

    fun setMessage(res: Int) {
        message = view.context.getString(res)
    }

    /** Sets the bar and the status line; with [showPercent] the message line shows the percent. */
    fun update(value: Int, status: CharSequence?, showPercent: Boolean) {
        progress = value
        this.status = status
        if (showPercent && value >= 0) message = "${percent()}%"
    }

    fun update(value: Int, statusRes: Int, showPercent: Boolean) = update(value, view.context.getString(statusRes), showPercent)

    /** Sets the bar to [percent] of its maximum; with [showPercent] the message line shows it. */
    fun updatePercent(percent: Int, showPercent: Boolean) {
        // Computed in Long so that percent times a large max cannot overflow Int; with max 1000
        // and percent 37 the bar gets 370.
        progress = (percent.toLong() * max / 100).toInt()
        if (showPercent) message = "$percent%"
    }

    /** The bar's position in percent of its maximum (0 while indeterminate). */
    fun percent(): Int = if (progress <= 0 || max <= 0) 0 else (progress.toLong() * 100 / max).toInt()

    /** Estimated milliseconds left, or -1 while unknown. */
    val remaining: Long
        get() {
            if (startTime == 0L || progress <= 0 || max <= 0) return -1L
            val now = if (pausedAt != 0L) pausedAt else SystemClock.elapsedRealtime()
            // Extrapolates linearly: 10000 ms spent reaching 25 of 100 gives 10000 × 75 / 25 =
            // 30000 ms left. While paused, now stays frozen at pausedAt.
            return (now - startTime) * (max - progress) / progress
        }

    fun pause() {
        if (pausedAt == 0L) pausedAt = SystemClock.elapsedRealtime()
    }

    fun resume() {
        if (pausedAt != 0L) {
            // Moves the start later by the length of the pause, so paused time is not counted:
            // started at 1000, paused at 5000 and resumed at 8000 gives startTime 4000.
            if (startTime != 0L) startTime += SystemClock.elapsedRealtime() - pausedAt
            pausedAt = 0L
        }
    }
}
