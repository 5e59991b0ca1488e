/*
 * Converts dp to px by scaling with the display density and rounding, so 3 dp at density 1.5 gives
 * 4.5, which rounds to 5 px.
 */
package tiny.lib.kt.util

import tiny.lib.kt.ext.app.AppContextHolder

object DisplayUtils {
    /** Density-independent pixels to pixels on this device. */
    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * AppContextHolder.resources.displayMetrics.density)
}
