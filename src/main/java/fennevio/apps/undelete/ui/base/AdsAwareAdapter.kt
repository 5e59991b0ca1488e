/*
 * Maps an adapter position to an ad slot from three settings that all start at 0, so no position
 * is an ad row until all three are set.
 */
package fennevio.apps.undelete.ui.base

import android.support.v7.widget.RecyclerView

/**
 * A list adapter with room for ad rows among its items: after adOffset items, then one every
 * adInterval items, at most maxAds of them (no ad rows while maxAds or adInterval is 0).
 */
abstract class AdsAwareAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private var maxAds = 0
    private var adInterval = 0
    private var adOffset = 0

    fun setMaxAds(max: Int) {
        maxAds = max
    }

    fun setAdInterval(interval: Int) {
        adInterval = interval
    }

    fun setAdOffset(offset: Int) {
        adOffset = offset
    }

    /**
     * The index of the ad shown at adapter position, or -1 when no ad row is there.
     */
    fun getAdIndex(position: Int): Int {
        // Ad rows sit every adInterval + 1 positions, starting at adOffset. With adOffset 2,
        // adInterval 3 and maxAds 2, positions 2 and 6 give 0 and 1, and position 10 gives -1.
        if (maxAds <= 0 || adInterval <= 0 || position < adOffset || (position - adOffset) % (adInterval + 1) != 0) return -1
        val index = (position - adOffset) / (adInterval + 1)
        return if (index < maxAds) index else -1
    }
}
