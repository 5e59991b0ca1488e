/*
 * Presents one list of the user adapter's rows with ad rows mixed in, translating each position
 * the RecyclerView asks about. adIndex tells an ad from a row, positionInUserAdapter maps a row
 * back, and type, id, creation and binding calls follow that test. adCount is recomputed from the
 * row count on each call, so the ad rows follow the rows as they change.
 */
package fennevio.apps.undelete.util.ads.appodeal

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd

/**
 * Wraps a list's own adapter and, when showAds, puts one Appodeal native ad after every interval
 * rows of it, as many as there are loaded ads. With no ad loaded it passes everything through.
 */
class AppodealWrapperAdapter<VH : RecyclerView.ViewHolder, A : RecyclerView.Adapter<VH>>(
        val userAdapter: A, private val interval: Int, private val showAds: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var ads: List<NativeAd> = emptyList()

    init {
        // setHasStableIds throws once observers are registered, so it runs here, before any list
        // attaches this wrapper.
        setHasStableIds(userAdapter.hasStableIds())
        // The user adapter is not attached to the list itself: its own changes (a selection, the
        // rows a scan adds, moves or removes) reach the list through this adapter.
        userAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }

            // Without ads a row of the user adapter keeps its position here; with ads the rows
            // shift and the ad count follows the row count, so the whole list is refreshed.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
                    if (ads.isEmpty()) notifyItemRangeChanged(positionStart, itemCount) else notifyDataSetChanged()

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                    if (ads.isEmpty()) notifyItemRangeInserted(positionStart, itemCount) else notifyDataSetChanged()

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
                    if (ads.isEmpty()) notifyItemRangeRemoved(positionStart, itemCount) else notifyDataSetChanged()

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
                    if (ads.isEmpty()) notifyItemMoved(fromPosition, toPosition) else notifyDataSetChanged()
        })
    }

    /**
     * Takes every native ad Appodeal has ready; with showAds false or no ads ready, the previous
     * list stays. It notifies the list, so call it on the main thread.
     */
    fun updateAds() {
        if (showAds && Appodeal.getAvailableNativeAdsCount() > 0) {
            ads = Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount())
            notifyDataSetChanged()
        }
    }

    /**
     * Limited both by the ads held and by full groups of interval rows: 5 ads, 7 rows and interval
     * 3 give min(5, 7 / 3 = 2) = 2. The division needs a positive interval once ads are loaded.
     */
    private val adCount: Int
        get() = if (ads.isEmpty()) 0 else Math.min(ads.size, userAdapter.itemCount / interval)

    /** The index of the ad at this list position, or -1 for a row of the user adapter. */
    private fun adIndex(position: Int): Int {
        // Every (interval + 1)th slot is an ad: with interval 3, position 3 (slot 4) is ad 0 and
        // position 7 (slot 8) is ad 1.
        val slot = position + 1
        return if (adCount > 0 && slot % (interval + 1) == 0 && slot / (interval + 1) <= adCount) slot / (interval + 1) - 1 else -1
    }

    /** The user adapter's position of the row at this list position. */
    fun positionInUserAdapter(position: Int): Int = position - Math.min(adCount, (position + 1) / (interval + 1))

    override fun getItemCount(): Int = userAdapter.itemCount + adCount

    override fun getItemViewType(position: Int): Int =
            if (adIndex(position) >= 0) AD_VIEW_TYPE else userAdapter.getItemViewType(positionInUserAdapter(position))

    /**
     * An ad's id is -1 minus its index (ad 1 gives -2); the ids are negative so they stay apart
     * from non-negative user ids.
     */
    override fun getItemId(position: Int): Long {
        val ad = adIndex(position)
        return if (ad >= 0) -1L - ad else userAdapter.getItemId(positionInUserAdapter(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == AD_VIEW_TYPE) AdViewHolder(TextView(parent.context)) else userAdapter.onCreateViewHolder(parent, viewType)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ad = adIndex(position)
        if (ad >= 0) {
            (holder.itemView as TextView).text = "${ads[ad].title} · ${ads[ad].callToAction}"
        } else {
            userAdapter.onBindViewHolder(holder as VH, positionInUserAdapter(position))
        }
    }

    private class AdViewHolder(view: TextView) : RecyclerView.ViewHolder(view)

    private companion object {
        /**
         * Must differ from every view type the user adapter returns, or its rows would be created
         * as ad views.
         */
        const val AD_VIEW_TYPE = 0x0ad
    }
}
