/*
 * Shows messages found by a scan as expandable groups, one per contact key, and lets the user
 * select messages and export them to an HTML page. Subclasses supply how to read a cell's key,
 * sender, subject, timestamp and box; this class uses them for grouping, duplicate checks, sorting
 * and display. Scan callbacks add cells to the adapter's groups on the UI thread, and
 * onScanFinished swaps in a sorted copy. Checkbox handlers keep each group's checkedStates, its
 * expanded flag and the adapter's selectedCells in step, and updateActionMode starts, retitles or
 * finishes the action mode from that selection.
 */
package fennevio.apps.undelete.ui.fragments.restore

import android.os.Bundle
import android.os.Environment
import android.support.annotation.LayoutRes
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.sqlite.ValueSource
import fennevio.apps.undelete.ui.HtmlPreviewActivity
import fennevio.apps.undelete.ui.base.BaseActivity
import fennevio.apps.undelete.ui.base.BaseExpandableAdapter
import fennevio.apps.undelete.ui.base.CellGroup
import fennevio.apps.undelete.ui.base.PurchaseCapable
import fennevio.apps.undelete.ui.base.ViewHitTestHolder
import fennevio.apps.undelete.util.AppEvents
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.ChatTemplates
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.kt.ext.find
import tiny.lib.kt.ext.beginActionMode
import tiny.lib.kt.ext.logDebug
import tiny.lib.kt.ext.logError
import tiny.lib.kt.ext.startActivity
import tiny.lib.kt.util.runOnUi
import tiny.lib.log.LogUtils
import tiny.lib.misc.app.ViewBuildersKt
import tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView
import java.io.File
import java.io.OutputStreamWriter
import java.util.Formatter
import kotlin.properties.Delegates

/**
 * Base fragment for message restore screens; setItems must run after itemManager is created, as
 * onViewCreated does, because the adapter is wrapped by it.
 */
abstract class MessageRestoreFragment : BaseRestoreSupportFragment(), PurchaseCapable {

    enum class BoxType {
        Inbox,
        OutBox,
    }

    /**
     * Holder base that reports whether a touch point falls on the row's checkbox.
     */
    open inner class SelectableHolder(view: View) : ViewHitTestHolder(view) {

        val selectCheck: CheckBox = view.find(R.id.selectCheck)

        /**
         * False when (x, y) hits the checkbox, so a tap on it is not also taken as an expand or
         * collapse of the group.
         */
        fun canSwipe(x: Int, y: Int) = !hitTest(selectCheck, x, y)
    }

    /**
     * Group row; its checkbox selects or clears every message in the group at once.
     */
    inner class GroupViewHolder(view: View) : SelectableHolder(view) {

        var item: CellGroup by Delegates.notNull()

        val title: TextView = view.find(R.id.title)
        val subTitle: TextView = view.find(R.id.subTitle)

        init {
            // The group's expanded flag doubles as its "all checked" state, which
            // onBindGroupViewHolder reads back into the checkbox.
            selectCheck.setOnClickListener {
                item.expanded = selectCheck.isChecked

                // Every item index gets an explicit entry, so after this click checkedStates has
                // one entry per item and toggleCellChecked can recompute the group flag.
                item.items.forEachIndexed { i, h ->
                    val isChecked = selectCheck.isChecked
                    item.checkedStates[i] = selectCheck.isChecked
                    if (isChecked) adapter.selectedCells.add(h)
                    else adapter.selectedCells.remove(h)
                }

                // Whole-list refresh so the child checkboxes rebind from the updated
                // checkedStates.
                adapter.notifyDataSetChanged()
                updateActionMode()
            }
        }
    }

    /**
     * Child row; cell is null when the row is the "more items" placeholder, which
     * onBindChildViewHolder sets up.
     */
    inner class CellViewHolder(view: View) : SelectableHolder(view) {

        var group: CellGroup? = null
        var cellIndex = 0
        var cell: ValueSource? = null

        val subTitleView: TextView = view.find(R.id.subTitle)
        val dateView: TextView = view.find(R.id.date)
        val sideMarkView: ImageView = view.find(R.id.sideMark)

        init {
            view.setOnClickListener {

                // A real message row toggles its checkbox; the placeholder row instead opens the
                // purchase prompt.
                if (cell != null) {
                    selectCheck.isChecked = !selectCheck.isChecked
                    toggleCellChecked()
                } else {
                    val jobActivity = activity!!
                    val baseActivity = activity as BaseActivity

                    showPurchase(
                        jobActivity,
                        rewardCallback = { baseActivity.rewardCallback(it) },
                        allowReward = true,
                        titleRes = R.string.title_unlock_features,
                        messageRes = R.string.message_unlock_app_data_features_restore,
                        buttonRes = R.string.buy
                    ) { adapter.notifyDataSetChanged() }
                }
            }

            // Unlike the row click, the checkbox has already flipped itself here, so only the
            // state sync is needed.
            selectCheck.setOnClickListener { toggleCellChecked() }
        }

        /**
         * Copies the checkbox state into the group's checkedStates and the adapter's selection,
         * then recomputes the group's all-checked flag.
         */
        private fun toggleCellChecked() {
            if (cell != null && this@CellViewHolder.group != null) {
                val cellItem = cell!!
                val cellGroup = this@CellViewHolder.group!!

                val checked = selectCheck.isChecked
                cellGroup.checkedStates[cellIndex] = checked
                adapter.setCellChecked(cellItem, checked)
                // The flag is recomputed only when every item has an entry; e.g. a 3-item group
                // with all three checked sets expanded to true, while 2 of 3 checked sets it to
                // false.
                if (cellGroup.checkedStates.size == cellGroup.items.size) {
                    val count = cellGroup.checkedStates.count { it.value }
                    cellGroup.expanded = (count == cellGroup.items.size)
                }
            }
        }
    }

    /**
     * Expandable adapter over the mutable group list; onCellFound and onScanFinished change or
     * replace groups and then call notifyDataSetChanged.
     */
    inner class MessageExpandableItemAdapter(
        items: MutableList<CellGroup>
    ) : BaseExpandableAdapter<GroupViewHolder, CellViewHolder>() {

        var groups = items

        /**
         * Colors are resolved on first use during binding, when the fragment's resources are
         * available; no locking is used.
         */
        val inboxColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_incoming) }
        val outboxColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_outgoing) }

        /**
         * One builder and Formatter are reused for every date; the Formatter appends into
         * dateBuilder, so it is emptied before each use.
         */
        private val dateBuilder = StringBuilder(50)
        private val dateFormatter = Formatter(dateBuilder)

        init {
            // Stable ids come from getGroupId (the group's timestamp field) and getChildId.
            setHasStableIds(true)
        }

        override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(groupLayoutResource, parent, false)
            return GroupViewHolder(view)
        }

        override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(childLayoutResource, parent, false)
            return CellViewHolder(view)
        }

        override fun onBindGroupViewHolder(holder: GroupViewHolder, groupPosition: Int, viewType: Int) {
            holder.item = groups[groupPosition]
            // The group checkbox shows the expanded flag, which the checkbox handlers use as "all
            // items checked".
            holder.selectCheck.isChecked = groups[groupPosition].expanded
            holder.title.text = groups[groupPosition].displayName
            holder.subTitle.text = getString(
                R.string.items_found_group,
                (AppContextHolder.context.resources.getQuantityString(R.plurals.items_found_quantity, groups[groupPosition].items.size, groups[groupPosition].items.size))
            )
        }

        override fun onBindChildViewHolder(holder: CellViewHolder, groupPosition: Int, childPosition: Int, viewType: Int) {
            // Placeholder case: with grouping disabled, no license and more than 2 items, min(3,
            // size + 1) is 3, so row index 2 becomes a "more" row; e.g. 5 items show rows 0 and 1
            // as messages and row 2 as "3 more".
            if (!groupingEnabled && !AppSettings.INSTANCE.isLicensed && groups[groupPosition].items.size > 2 && childPosition == Math.min(3, groups[groupPosition].items.size + 1) - 1) {
                // A null cell marks the placeholder for the click handler, which then shows the
                // purchase prompt.
                holder.cell = null
                holder.dateView.visibility = View.GONE
                holder.subTitleView.text = getString(
                    R.string.items_found_more,
                    (AppContextHolder.context.resources.getQuantityString(
                        R.plurals.items_found_more_quantity,
                        groups[groupPosition].items.size - 2,
                        groups[groupPosition].items.size - 2
                    ))
                )
                holder.selectCheck.visibility = View.GONE
                holder.sideMarkView.visibility = View.GONE
                return
            }

            val h = groups[groupPosition].items[childPosition]

            // Holders are recycled, so the views hidden for a placeholder are made visible again
            // for real rows.
            holder.dateView.visibility = View.VISIBLE
            holder.selectCheck.visibility = View.VISIBLE
            holder.cell = h
            holder.group = groups[groupPosition]
            holder.cellIndex = childPosition
            holder.sideMarkView.visibility = View.VISIBLE

            holder.subTitleView.text = getCellSubject(h)
            // A missing entry in checkedStates means unchecked.
            holder.selectCheck.isChecked = groups[groupPosition].checkedStates[childPosition] ?: false

            val d1 = getCellTimestamp(h)
            // Clears the previous date, since the formatter appends into the shared builder.
            dateBuilder.setLength(0)
            // Same start and end time formats a single moment with date and time.
            DateUtils.formatDateRange(AppContextHolder.context, dateFormatter, d1, d1, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            holder.dateView.text = dateFormatter.toString()

            // Incoming messages get the mark turned 180 degrees and the incoming color; any other
            // box uses the unrotated mark and outgoing color.
            when (getCellBox(h)) {
                BoxType.Inbox -> {
                    ViewCompat.setRotation(holder.sideMarkView, 180f)
                    holder.sideMarkView.setColorFilter(inboxColor)
                }
                else -> {
                    ViewCompat.setRotation(holder.sideMarkView, 0f)
                    holder.sideMarkView.setColorFilter(outboxColor)
                }
            }
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getChildCount(groupPosition: Int): Int {
            // Mirrors the placeholder rule in onBindChildViewHolder: a limited group of more than
            // 2 items reports 3 rows, otherwise one row per item.
            return if (!groupingEnabled && !AppSettings.INSTANCE.isLicensed && groups[groupPosition].items.size > 2) Math.min(3, groups[groupPosition].items.size + 1) else groups[groupPosition].items.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            // The timestamp field of a group holds its creation index from addToGroup, not a time.
            return groups[groupPosition].timestamp
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // The placeholder id is the group position plus a fixed offset, so it does not match
            // the small position ids of real rows.
            return if (!groupingEnabled && !AppSettings.INSTANCE.isLicensed && groups[groupPosition].items.size > 2 && childPosition == Math.min(3, groups[groupPosition].items.size + 1) - 1) {
                // id of the "more items" placeholder row
                groupPosition + 0xAFFFFF0L
            } else childPosition.toLong() // carved rows often share a row id (-1, -2), so the position tells them apart
        }

        override fun getGroupItemViewType(groupPosition: Int) = 0

        override fun getChildItemViewType(groupPosition: Int, childPosition: Int) = 0

        /**
         * Expanding or collapsing is refused when the touch is on the group checkbox.
         */
        override fun onCheckCanExpandOrCollapseGroup(holder: GroupViewHolder, groupPosition: Int, x: Int, y: Int, expand: Boolean) = holder.canSwipe(x, y)

    }

    /**
     * Replaced on every setItems call; onViewCreated sets it before any scan callback reads it.
     */
    protected var adapter: MessageExpandableItemAdapter by Delegates.notNull()

    /**
     * The list view with its own progress indicators; recyclerView below is its inner
     * RecyclerView.
     */
    protected val itemsView by ViewBuildersKt.createView<MessageRestoreFragment, SuperRecyclerView>(this, null)
    protected val recyclerView: RecyclerView get() = itemsView.recyclerView

    protected var itemManager: RecyclerViewExpandableItemManager by Delegates.notNull()
    protected var wrappedAdapter: RecyclerView.Adapter<*> by Delegates.notNull()
    protected var layoutManager: LinearLayoutManager by Delegates.notNull()

    /**
     * Tracks whether the next select-all press should clear instead of select.
     */
    protected var selectAllMode = false
    protected var actionMode: ActionMode? = null

    /**
     * The raw key a cell is grouped by; formatGroupKey turns it into the group's stored key.
     */
    protected abstract fun getCellKey(cell: ValueSource): String

    protected abstract fun getCellTimestamp(cell: ValueSource): Long

    protected abstract fun formatGroupKey(key: String): String

    protected abstract fun getCellSender(cell: ValueSource): String

    protected abstract fun getCellSubject(cell: ValueSource): CharSequence

    protected abstract fun getCellBox(cell: ValueSource): BoxType

    /**
     * When false and the app is unlicensed, groups of more than 2 items show only 2 messages and a
     * placeholder row.
     */
    protected open val groupingEnabled = true

    @LayoutRes
    protected open val groupLayoutResource = R.layout.item_message_group

    @LayoutRes
    protected open val childLayoutResource = R.layout.item_message_child

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the fragment takes part in building the options menu.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        itemsView.hideProgress()
        itemsView.hideMoreProgress()

        itemManager = RecyclerViewExpandableItemManager(savedInstanceState)
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        itemsView.setLayoutManager(layoutManager)
        itemsView.hideProgress()
        itemsView.hideMoreProgress()

        // Item animator from the expandable-list library, used in place of the default one.
        itemsView.recyclerView.itemAnimator = com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator()
        recyclerView.setHasFixedSize(false)

        // additional decorations
        val array = activity!!.obtainStyledAttributes(null, intArrayOf(android.R.attr.listDivider))
        val divider = array.getDrawable(0)
        array.recycle()
        itemsView.addItemDecoration(com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(divider, true))

        // The manager attaches before setItems wraps the adapter with it.
        itemManager.attachRecyclerView(itemsView.recyclerView)

        // Starts with an empty list; scan callbacks fill it.
        setItems(mutableListOf<CellGroup>())
    }

    /**
     * Sorts each group's messages oldest first, then orders groups by their oldest message, newest
     * group first. Every group must have at least one item, since first() throws on an empty list;
     * addToGroup always adds the cell when it makes a group.
     */
    protected open fun sortGroups(groups: MutableList<CellGroup>) {
        groups.forEach { g -> g.items.sortWith(Comparator { h1, h2 -> getCellTimestamp(h1).compareTo(getCellTimestamp(h2)) }) }
        groups.sortWith(Comparator { g1, g2 ->
            getCellTimestamp(g2.items.first()).compareTo(getCellTimestamp(g1.items.first()))
        })
    }

    /**
     * Runs on the scanning thread; the group lookup happens here, while the add and refresh run on
     * the UI thread and the .get() blocks until they finish.
     */
    override fun onCellFound(cell: ValueSource) {
        val key = getCellKey(cell)

        // The formatted key matches the group, the raw key goes in as the number, and the
        // phone-formatted key becomes the display name.
        val fKey = formatGroupKey(key)
        val fName = formatPhoneNumber(key)

        val group = adapter.groups.find { it.key == fKey }

        runOnUi {
            val groups = adapter.groups
            // The current group count becomes a new group's id in addToGroup.
            val size = groups.size
            addToGroup(cell, groups, group, size, key, fKey, fName)
            adapter.notifyDataSetChanged()
        }.get()
    }

    override fun onScanFinished() {
        // Sorts a copy so the old list object is no longer the adapter's after the swap.
        val list = mutableListOf<CellGroup>()
        list += adapter.groups
        runOnUi {
            sortGroups(list) // on the UI thread too: the groups' item lists are the ones shown
            adapter.groups = list
            adapter.notifyDataSetChanged()
        }.get()
    }

    /**
     * Menu for the selection action mode; subclasses can inflate their own.
     */
    protected open fun inflateActionMenu(menu: Menu) {
        activity!!.menuInflater.inflate(R.menu.message_restore_action_mode, menu)
    }

    /**
     * Starts the action mode when the first message is selected, retitles it while selections
     * change and finishes it when none remain.
     */
    protected open fun updateActionMode() {
        if (adapter.selectedCells.size > 0) {
            if (actionMode == null) {
                actionMode = getJobActivity()?.let {
                    it as AppCompatActivity
                    // The mode is created only when the activity from getJobActivity is not null;
                    // it is cast to AppCompatActivity.
                    it.beginActionMode {
                        onCreate { actionMode, menu ->
                            selectAllMode = false
                            this@MessageRestoreFragment.actionMode = actionMode
                            actionMode.title = getString(R.string.cab_selected, adapter.selectedCells.size)
                            inflateActionMenu(menu)
                            true
                        }
                        onPrepare { actionMode, menu ->
                            actionMode.title = getString(R.string.cab_selected, adapter.selectedCells.size)
                            true
                        }
                        // Ending the mode by any route clears every group's checks and flags and
                        // the adapter's selection.
                        onDestroy {
                            actionMode = null
                            adapter.groups.forEach { it.expanded = false; it.checkedStates.clear() }
                            selectAllMode = false
                            adapter.clearSelection()
                        }
                        onActionItem { actionMode, menuItem ->
                            when (menuItem.itemId) {
                                // Select all alternates: the first press checks every item in
                                // every group, the next press clears all, then calls
                                // updateActionMode, which finishes the mode when nothing is left
                                // selected.
                                R.id.menu_item_select_all -> {
                                    if (selectAllMode) {
                                        adapter.groups.forEach { it.expanded = false; it.checkedStates.clear() }
                                        adapter.clearSelection()
                                    } else {
                                        adapter.groups.forEach {
                                            it.expanded = true
                                            it.items.forEachIndexed { i, h -> it.checkedStates[i] = true; adapter.selectedCells.add(h) }
                                        }
                                        adapter.notifyDataSetChanged()
                                    }

                                    updateActionMode()
                                    // Flipped after updateActionMode, so a clear that finishes the
                                    // mode resets it to false in onDestroy and then this line sets
                                    // it to true.
                                    selectAllMode = !selectAllMode
                                }
                                else -> {
                                    // Other menu items go to onActionItemClicked, which subclasses
                                    // can extend.
                                    onActionItemClicked(actionMode, menuItem)
                                }
                            }
                            true
                        }
                    }
                }
            } else {
                actionMode?.title = getString(R.string.cab_selected, adapter.selectedCells.size)
            }
        } else {
            actionMode?.finish()
        }
    }

    /**
     * Orders cells by sender, then timestamp, then subject text; two cells compare equal only if
     * all three match.
     */
    override val cellComparator get() = Comparator<ValueSource> { h1, h2 ->

        val s1 = getCellSender(h1)
        val s2 = getCellSender(h2)

        var compareTo = s1.compareTo(s2)
        if (compareTo == 0) {
            val m1 = getCellTimestamp(h1)
            val m2 = getCellTimestamp(h2)
            compareTo = m1.compareTo(m2)
        }

        if (compareTo == 0) {
            val a = getCellSubject(h1).toString()
            val b = getCellSubject(h2).toString()
            compareTo = a.compareTo(b)
        }

        compareTo
    }

    /**
     * Appends the cell to a new group when none matched, or to the existing group unless a message
     * with the same timestamp, subject text and box is already there. Returns true only when a
     * group was created.
     */
    protected open fun addToGroup(cell: ValueSource, groups: MutableList<CellGroup>, group: CellGroup?, groupIndex: Int, number: String, key: String, displayName: String): Boolean {
        if (group == null) {
            val g = CellGroup(key, displayName)
            // groupIndex is the group count before the add, so each new group gets the next index
            // as the id getGroupId returns.
            g.timestamp = groupIndex.toLong()
            groups += g
            g.items += cell
            return true
        } else {
            val existing = group.items.find {
                getCellTimestamp(it) == getCellTimestamp(cell) && getCellSubject(it).toString() == getCellSubject(cell).toString() && getCellBox(it) == getCellBox(cell)
            }

            if (existing == null) {
                group.items += cell
            }

            return false
        }
    }

    /**
     * Writes every checked message, grouped by thread, to a new HTML file under
     * Documents/Undeleter inside a progress dialog task, then shows a toast and opens the file in
     * HtmlPreviewActivity.
     */
    protected open fun exportSelected() {
        val list: MutableList<CellGroup> = adapter.groups
        // Reused for each message date, so it is emptied before each format.
        val dateSb = StringBuilder(30)
        val formatter = Formatter(dateSb)

        val ctx = AppContextHolder.context

        ctx.ensureInitialized()
        val taskBuilder = Dialogs.ProgressBuilder()
        taskBuilder.setTitle(R.string.working)
        taskBuilder.setMessage(R.string.exporting_data)
        taskBuilder.setTask {
            try {

                val baseDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        ?: File("/sdcard")

                val undeleterDir = File(baseDir, "Undeleter")
                undeleterDir.mkdirs()

                val appName = getAppName(null)
                val d1 = DateUtils.formatDateTime(ctx, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                // Spaces, commas, dots and colons in the time become underscores, e.g. "3:45 PM"
                // becomes "3_45_PM", for use in a file name.
                val ds = d1.replace("[\\s,.:]".toRegex(), "_")
                var fileName = File(undeleterDir, "${appName}_$ds.html")

                // If the name is taken, tries "name (1).html", "name (2).html" and so on until a
                // free one is found.
                for (i in 1..Int.MAX_VALUE) {
                    if (!fileName.exists()) {
                        break
                    }

                    fileName = File(undeleterDir, "${appName}_$ds (${i}).html")
                }

                val title = getAppName(null) + " " + DateUtils.formatDateTime(ctx, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

                OutputStreamWriter(fileName.outputStream(), Charsets.UTF_8).use { writer ->
                    ChatTemplates.INSTANCE.writePage(writer, title) { page ->
                        for (g in list.asSequence().filter { it.checkedStates.containsValue(true) }) {
                            page.writeThread(g.displayName, g.key) { thread ->
                                g.checkedStates.filter { it.value }.keys.toList().reversed().forEach { cellIndex ->
                                    val h = g.items[cellIndex]
                                    val d1 = getCellTimestamp(h)

                                    dateSb.setLength(0)
                                    // The formatter writes into dateSb, and formatter.toString()
                                    // below returns that text.
                                    DateUtils.formatDateRange(ctx, formatter, d1, d1, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

                                    // Messages in any box other than Inbox or OutBox are skipped.
                                    when (getCellBox(h)) {
                                        BoxType.Inbox -> thread.writeIncomingMessage(getCellSubject(h).toString(), formatter.toString())
                                        BoxType.OutBox -> thread.writeOutgoingMessage(getCellSubject(h).toString(), formatter.toString())
                                        else -> Unit
                                    }
                                }
                            }
                        }
                    }
                    // Flushes before the toast and preview so the file is complete when it opens.
                    writer.flush()

                    runOnUi {
                        Toast.makeText(ctx, ctx.getString(R.string.toast_text_export_complete, fileName.absolutePath), Toast.LENGTH_LONG).show()
                        // Opens the written page, passing its absolute path as an extra.
                        activity!!.startActivity<HtmlPreviewActivity>(AppEvents.EXTRA_FILE_PATH to fileName.absolutePath)
                    }
                }
            } catch (e: Exception) {
                // The result of runOnUi decides the log message: a CharSequence is logged as is,
                // anything else as "Error".
                val message: Any? = runOnUi { Toast.makeText(AppContextHolder.context, "Export failed", Toast.LENGTH_LONG).show() }
                if (message is CharSequence) logError(message, e)
                else logError("Error", e)
            }
        }
        // The task above runs under this progress dialog.
        Dialogs.ProgressDialog(taskBuilder).show()
    }

    protected open fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem) {
        when (menuItem.itemId) {
            // Only the save item is handled here; subclasses can override to add more.
            R.id.menu_item_save_menu -> exportSelected()
        }
    }

    override fun onBackPressed(): Boolean {
        // While a selection is active, back closes the action mode and does not pass to super.
        if (actionMode != null) {
            actionMode?.finish()
            return false
        }

        return super.onBackPressed()
    }

    /**
     * Builds a fresh adapter for the list, links cell clicks to action mode updates and attaches
     * the manager's wrapped adapter, not the raw one, to the view.
     */
    protected open fun setItems(items: MutableList<CellGroup>) {
        adapter = MessageExpandableItemAdapter(items)

        adapter.setOnCellClick { updateActionMode() }

        // The wrapped adapter adds the expand and collapse handling; it is the adapter set on the
        // view below.
        wrappedAdapter = itemManager.createWrappedAdapter(adapter)

        // The listener only logs in debug builds.
        itemManager.setOnGroupExpandListener { groupPosition, fromUser, payload ->
            if (LogUtils.DEBUG) {
                logDebug("Expanded", null)
            }
        }

        itemsView.setAdapter(wrappedAdapter)
    }

}
