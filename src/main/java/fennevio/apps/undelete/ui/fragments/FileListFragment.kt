/*
 * Shows the files a scan found for one category in a RecyclerView and lets the user act on a
 * selection of them. onViewCreated reads the category, volume and shred flag from the arguments.
 * It wraps a FileListAdapter over the scanner's SortedList for that category in an ad wrapper
 * adapter, and registers a listener that turns the scanner's list changes into adapter
 * notifications; onDestroyView removes that listener. Tapping a row toggles its selection, which
 * starts or ends a contextual action mode. The mode's items snapshot the selection on a worker
 * thread, pass recovery and uploads through showPurchase on the main thread, then run the work on
 * a worker thread again.
 */
package fennevio.apps.undelete.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.util.SortedList
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import com.futuremind.recyclerviewfastscroll.FastScroller
import com.squareup.picasso.Picasso
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.PreviewActivity
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.ui.base.BaseActivity
import fennevio.apps.undelete.ui.base.BaseViewHolder
import fennevio.apps.undelete.ui.base.PurchaseCapable
import fennevio.apps.undelete.ui.base.BaseRecyclerAdapter
import fennevio.apps.undelete.ui.base.ThumbnailView
import fennevio.apps.undelete.ui.widgets.ListItemDivider
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.FileUtils
import fennevio.apps.undelete.util.ads.appodeal.AppodealWrapperAdapter
import java.util.Formatter
import java.util.HashSet
import kotlin.properties.Delegates
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.kt.ext.find
import tiny.lib.kt.ext.logError
import tiny.lib.kt.util.runOnUi
import tiny.lib.misc.MainThread
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ExKtFragment
import tiny.lib.misc.app.ViewBuildersKt
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

@ContentView("R.layout.file_list_fragment")
class FileListFragment : ExKtFragment(), PurchaseCapable {

    companion object {
        /**
         * Argument and saved-state key for the category index, which selects the entry in
         * FileSystemScanner.instance.sortedLists.
         */
        var categoryKey = "category"
            private set
    }

    /**
     * Set in onViewCreated; reading it earlier throws. Its userAdapter is the FileListAdapter,
     * whose positions differ from the wrapper's once ads are mixed in.
     */
    private var adapter: AppodealWrapperAdapter<BaseViewHolder, FileListAdapter> by Delegates.notNull()

    private var layoutManager: LinearLayoutManager by Delegates.notNull()

    /**
     * Must stay unchanged between onViewCreated and onDestroyView, because removal looks up the
     * same sortedLists entry that the listener was added to.
     */
    private var category = 0
    private var storageVolume: StorageVolume? = null
    private var actionMode: ActionMode? = null
    /**
     * Read from ScanActivity.EXTRA_SHRED_FILES and passed on to the preview; it stays false when
     * there are no arguments.
     */
    private var includeHidden = false
    // One listener per fragment, registered while its view stands.
    private var updateListener: FileSystemScanner.UpdateListener? = null

    /**
     * Drives the contextual bar shown while at least one file is selected; FileListAdapter's
     * item-changed hook starts and finishes it.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            activity?.menuInflater?.inflate(R.menu.files_list_action_mode, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // The title shows the selection count, for example "3" when three files are selected.
            mode?.title = getString(R.string.cab_selected, adapter.userAdapter.selectedItems.size.toString())
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.menu_item_save -> recoverSelected()
                R.id.menu_item_upload_gdrive -> uploadToGdrive(activity!!)
                R.id.menu_item_upload_dropbox -> uploadToDropbox(activity!!)
                R.id.menu_item_select_all -> showSelectAllDialog()
                R.id.menu_item_shred -> shredSelected()
            }

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // actionMode is cleared before clearSelection, so if the selection callback runs, it
            // finds no mode to finish again.
            actionMode = null
            adapter.userAdapter.clearSelection()
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        (activity as BaseActivity).onFragmentViewCreated()

        layoutManager = LinearLayoutManager(activity)
        itemsView.layoutManager = layoutManager
        // With no animator, the scanner's frequent range notifications redraw rows in place
        // without animation.
        itemsView.itemAnimator = null
        itemsView.addItemDecoration(ListItemDivider(view.context, null))

        // Arguments win over saved state, and a missing key reads as 0. With arguments present but
        // no category, getInt returns 0; with neither arguments nor bundle, the elvis gives 0.
        category = run {
            when {
                arguments != null -> arguments?.getInt(categoryKey)
                bundle != null -> bundle.getInt(categoryKey, 0)
                else -> null
            }
        } ?: 0

        includeHidden = arguments?.getBoolean(ScanActivity.EXTRA_SHRED_FILES) ?: includeHidden

        storageVolume = arguments?.getParcelable<StorageVolume>(ScanActivity.EXTRA_VOLUME)

        // Each sortedLists entry is a pair: first is the SortedList the rows read from, second is
        // the source of update events. The third argument is true only when the app is not
        // licensed.
        adapter = AppodealWrapperAdapter<BaseViewHolder, FileListAdapter>(
                FileListAdapter(FileSystemScanner.instance.sortedLists[category].first), 40, !AppSettings.INSTANCE.isLicensed)
        // A listener kept from an earlier view is added again rather than a new one being created.
        // It reads the fragment's adapter property on each call, so it always notifies the adapter
        // built here.
        FileSystemScanner.instance.sortedLists[category].second.addListener(updateListener ?: object : FileSystemScanner.UpdateListener {
            override fun onChanged(position: Int, count: Int) {
                // Positions from the sorted list index the user's list; the wrapper interleaves
                // ads and passes the user adapter's changes on at its own positions.
                adapter.userAdapter.notifyItemRangeChanged(position, count)
            }

            override fun onInserted(position: Int, count: Int) {
                adapter.userAdapter.notifyItemRangeInserted(position, count)
                // Ads are refreshed only for inserts starting at a multiple of 20: inserting at 0,
                // 20 or 40 calls updateAds, while inserting at 21 does not.
                if (position % 20 == 0) {
                    adapter.updateAds()
                }
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                // Moves and removals are posted to the UI thread through runOnUi.
                this@FileListFragment.runOnUi { adapter.userAdapter.notifyItemMoved(fromPosition, toPosition) }
            }

            override fun onRemoved(position: Int, count: Int) {
                this@FileListFragment.runOnUi { adapter.userAdapter.notifyItemRangeRemoved(position, count) }
            }
        }.also { updateListener = it })
        itemsView.adapter = adapter

        fastScroller.setRecyclerView(itemsView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this removal, the scanner would keep notifying an adapter whose view is gone and
        // would keep the fragment reachable.
        updateListener?.let { FileSystemScanner.instance.sortedLists[category].second.removeListener(it) }
    }

    /**
     * Adapter over the scanner's SortedList for the category. Selection state and the item-changed
     * hook come from BaseRecyclerAdapter.
     */
    inner class FileListAdapter(val items: SortedList<FileObject>) : BaseRecyclerAdapter<FileObject, BaseViewHolder>() {

        private val thumbnailColor = context!!.resources!!.getColor(R.color.thumbnails_color)
        /**
         * SRC_ATOP paints the thumbnail color over the opaque pixels of the fallback icon while
         * keeping its shape.
         */
        private val thumbnailFilter = PorterDuffColorFilter(thumbnailColor, PorterDuff.Mode.SRC_ATOP)

        val picasso by lazy { Injekt.get<Picasso>() }

        /**
         * Backs sizeFormatter, which appends to it, so it is emptied before each size is
         * formatted.
         */
        private val sizeBuilder = StringBuilder(100)

        private val inflater = LayoutInflater.from(context)

        private val sizeFormatter = Formatter(sizeBuilder)
        private val scratchBuilder = StringBuilder(50)
        private val fileSizePrefix = context!!.getString(R.string.fileSizePrefix)

        init {
            // Stable ids come from each FileObject's state, so getItemId must return a unique
            // value for each row.
            setHasStableIds(true)
            // Runs on every selection change. Zero selected items ends the action mode, the first
            // selected item starts it, and the title is then updated with the count.
            setOnItemChanged {
                if (selectedItems.size == 0) {
                    actionMode?.finish()
                    actionMode = null
                } else {
                    if (actionMode == null) {
                        actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(actionModeCallback)
                    }
                }

                actionMode?.title = getString(R.string.cab_selected, selectedItems.size.toString())
            }
        }

        override fun getItemId(position: Int): Long = items[position].state.toLong()

        override fun getItemCount(): Int = items.size()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.file_object_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Holders of other types are left as they are.
            if (holder is ViewHolder) {
                val item = items[position]

                with(holder) {
                    // The holder receives clicks from both the row and the thumbnail panel and
                    // tells them apart by view id in onClick.
                    itemView.setOnClickListener(this)

                    imagePanelView.setOnClickListener(this)
                    nameView.text = item.name2
                    imagePanelView.setItem(item)
                    imagePanelView.setVolume(storageVolume)

                    (itemView as? Checkable)?.isChecked = isSelected(item)

                    sizeBuilder.setLength(0)
                    scratchBuilder.setLength(0)

                    sizeView.text = "$fileSizePrefix ${FileUtils.formatSize(context, sizeFormatter, item.size2, false)}"

                    // Only the first metadata key with a range is shown. Its Int value is used as
                    // a string resource id for the label, followed by the key's value, as in
                    // "label: value".
                    val advKey = item.metadata.keys.firstOrNull { it.hasRange }
                    advancedView.visibility = if (advKey == null) View.GONE else View.VISIBLE
                    if (advKey != null)
                        advancedView.text = "${context!!.getString(item.metadata.getInt(advKey))}: ${item.metadata.getValue(advKey)}"

                    // mutate gives this drawable its own state, so the color filter does not tint
                    // other users of the same icon resource.
                    val errorDrawable = context!!.resources
                            ?.getDrawable(item.type.thumbResId)
                            ?.mutate()
                            ?.also { it.colorFilter = thumbnailFilter }
                            ?.let { WrappedDrawable(it) }

                    picasso.load("undeleter://indices/${item.state}")
                            .error(errorDrawable)
                            .into(imageView)
                }
            }
        }
    }

    inner class ViewHolder(view: View) : BaseViewHolder(view, false), View.OnClickListener {

        val imagePanelView = view.find<ThumbnailView>(R.id.imagePanel)
        val imageView = view.find<ImageView>(R.id.image)
        val nameView = view.find<TextView>(R.id.name)
        val sizeView = view.find<TextView>(R.id.size)
        val advancedView = view.find<TextView>(R.id.advanced)
        private val debugInfoView = view.find<TextView>(R.id.debugInfo)

        override fun onClick(view: View?) {
            try {
                // adapterPosition counts ad rows too; positionInUserAdapter maps it to an index in
                // the SortedList. Any exception in the lookup or the action is logged and the
                // click is dropped.
                val item = adapter.userAdapter.items[adapter.positionInUserAdapter(adapterPosition)]
                when (view?.id) {
                    R.id.mainItemView -> {
                        val item = adapter.userAdapter.items[adapter.positionInUserAdapter(adapterPosition)]
                        adapter.userAdapter.toggleSelection(item)
                    }
                    R.id.imagePanel -> {
                        // Saved so onActivityResult can scroll back to the same first visible row
                        // after the preview returns.
                        scrollPosition = layoutManager.findFirstVisibleItemPosition()
                        val item = adapter.userAdapter.items[adapter.positionInUserAdapter(adapterPosition)]
                        startActivityForResult(PreviewActivity.createIntent(item, storageVolume, includeHidden), 32)
                    }
                }
            } catch (e: Exception) {
                logError("Error", e)
            }
        }
    }

    /**
     * Holds the given drawable as its only layer, or no layers when it is null.
     */
    class WrappedDrawable(drawable: Drawable?) : LayerDrawable(
            if (drawable != null) arrayOf(drawable) else emptyArray())

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        /**
         * Request code 32 matches the preview launched from ViewHolder.onClick; results other than
         * RESULT_OK leave the scroll position as it is.
         */
        if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            layoutManager.scrollToPosition(scrollPosition)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private var scrollPosition = 0

    protected val itemsView: RecyclerView by ViewBuildersKt.createView(this, null)

    protected val fastScroller: FastScroller by ViewBuildersKt.createView(this, null)

    fun withSelectedFiles(block: (List<FileObject>) -> Unit) {
        // The selection is copied to a list on a worker thread, and block runs on that same
        // thread, so block must post any UI work itself.
        AppContextHolder.threads.execute { block(adapter.userAdapter.selectedItems.toList()) }
    }

    /**
     * Recovery runs only through showPurchase's completion block. restoreFiles is then called on a
     * worker thread, and nothing happens if the host is not a ScanActivity.
     */
    fun recoverSelected() {
        withSelectedFiles { files ->
            // the result is not used
            files.all { it.type.category == 1 }

            // showPurchase is always called on the main thread, posting there if needed. The
            // gated work then goes back to Async.
            if (Thread.currentThread() == MainThread.thread()) {
                // The lambda reads the fragment's activity again, after the purchase flow
                // finishes; activity!! throws if the fragment has been detached by then.
                showPurchase(activity!!, rewardCallback = (activity as BaseActivity)::rewardCallback, allowReward = true) {
                    AppContextHolder.threads.execute { (activity as? ScanActivity)?.restoreFiles(files) }
                }
            } else {
                MainThread.post(Runnable {
                    showPurchase(activity!!, rewardCallback = (activity as BaseActivity)::rewardCallback, allowReward = true) {
                        AppContextHolder.threads.execute { (activity as? ScanActivity)?.restoreFiles(files) }
                    }
                })
            }
        }
    }

    /**
     * Shredding does not go through showPurchase. The first visible position is captured on the
     * main thread before the work starts, so the list can return to it afterward.
     */
    fun shredSelected() {
        withSelectedFiles { files ->
            if (Thread.currentThread() == MainThread.thread()) {
                val position = layoutManager.findFirstVisibleItemPosition()
                AppContextHolder.threads.execute {
                    try {
                        (activity as? ScanActivity)?.shredFiles(files) {
                            // Runs once ScanActivity reports that shredding has finished, putting
                            // the list back at the row that was first visible beforehand.
                            AppContextHolder.threads.runOnUiThread { layoutManager.scrollToPosition(position) }
                        }
                    } catch (e: Exception) {
                        logError("Error", e)
                    }
                }
            } else {
                MainThread.post(Runnable {
                    val position = layoutManager.findFirstVisibleItemPosition()
                    AppContextHolder.threads.execute {
                        try {
                            (activity as? ScanActivity)?.shredFiles(files) {
                                AppContextHolder.threads.runOnUiThread { layoutManager.scrollToPosition(position) }
                            }
                        } catch (e: Exception) {
                            logError("Error", e)
                        }
                    }
                })
            }
        }
    }

    private fun showSelectAllDialog() {
        // Shows nothing once every item is selected. Within the action mode at least one item is
        // selected, so the type set below is never empty there.
        if (adapter.userAdapter.selectedItems.size != adapter.userAdapter.items.size()) {
            val filesTypes = HashSet<FileType>()
            // Collects the types of the current selection; selecting, for example, one image and
            // one audio file gives a set of those two types.
            for (obj in adapter.userAdapter.selectedItems) {
                filesTypes.add(obj.type)
            }

            Dialogs.Builder().apply {
                setTitle(R.string.select_all)
                setMessage(R.string.select_all_prompt)
                // "All" selects every item in the list.
                setPositiveButton(R.string.all) {
                    for (i in 0 until adapter.userAdapter.items.size()) {
                        val obj = adapter.userAdapter.items[i]
                        adapter.userAdapter.select(obj)
                    }
                    // Refreshes every row, ads included, so each row's checked state matches the
                    // new selection.
                    adapter.notifyDataSetChanged()
                }
                // "Same type" adds every item whose type is in the collected set; with images and
                // audio selected, all images and all audio files become selected.
                setNegativeButton(R.string.same_type) {
                    for (i in 0 until adapter.userAdapter.items.size()) {
                        val obj = adapter.userAdapter.items[i]
                        if (filesTypes.contains(obj.type)) {
                            adapter.userAdapter.select(obj)
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
                create().show()
            }
        }
    }

    /**
     * The activity is passed in rather than read from the fragment, and it is cast to BaseActivity
     * for the reward callback, which throws for any other activity.
     */
    fun uploadToDropbox(activity: Activity) {
        withSelectedFiles { files ->
            // the result is not used
            files.all { it.type.category == 1 }

            if (Thread.currentThread() == MainThread.thread()) {
                showPurchase(activity, rewardCallback = (activity as BaseActivity)::rewardCallback, allowReward = true) {
                    AppContextHolder.threads.execute { (activity as? ScanActivity)?.startRestoreToDropbox(files) }
                }
            } else {
                MainThread.post(Runnable {
                    showPurchase(activity, rewardCallback = (activity as BaseActivity)::rewardCallback, allowReward = true) {
                        AppContextHolder.threads.execute { (activity as? ScanActivity)?.startRestoreToDropbox(files) }
                    }
                })
            }
        }
    }

    /**
     * Follows the same purchase-gated flow as uploadToDropbox, but ends in startRestoreToDrive.
     */
    fun uploadToGdrive(activity: Activity) {
        withSelectedFiles { files ->
            // the result is not used
            files.all { it.type.category == 1 }

            if (Thread.currentThread() == MainThread.thread()) {
                showPurchase(activity, rewardCallback = (activity as BaseActivity)::rewardCallback, allowReward = true) {
                    AppContextHolder.threads.execute { (activity as? ScanActivity)?.startRestoreToDrive(files) }
                }
            } else {
                MainThread.post(Runnable {
                    showPurchase(activity, rewardCallback = (activity as BaseActivity)::rewardCallback, allowReward = true) {
                        AppContextHolder.threads.execute { (activity as? ScanActivity)?.startRestoreToDrive(files) }
                    }
                })
            }
        }
    }
}
