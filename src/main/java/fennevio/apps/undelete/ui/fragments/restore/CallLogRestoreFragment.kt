/*
 * Shows call-log entries recovered from a call-log database and exports the selected ones as an
 * HTML page. onViewCreated attaches CallLogAdapter to the list and calls startScanFor. Each record
 * found arrives through onCellFound, which adds it to the adapter on the UI thread, and
 * onScanFinished re-sorts the whole list by date. Tapping rows changes the adapter's selection,
 * and updateActionMode keeps a contextual action bar in step with it. The save action opens
 * ExportSelectFragment, whose callback leads to doExport, which writes an HTML file under
 * Documents/Undeleter and opens it in HtmlPreviewActivity.
 */
package fennevio.apps.undelete.ui.fragments.restore

import android.annotation.SuppressLint
import android.app.Dialog
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Environment
import android.preference.Preference
import android.support.v4.view.ViewCompat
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
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.sqlite.ValueSource
import fennevio.apps.undelete.storage.sqlite.tables.CallLogTable
import fennevio.apps.undelete.storage.sqlite.tables.MessageTable
import fennevio.apps.undelete.storage.svc.aidl.QueryService
import fennevio.apps.undelete.storage.svc.aidl.DatabaseCursor
import fennevio.apps.undelete.ui.HtmlPreviewActivity
import fennevio.apps.undelete.ui.base.BaseActivity
import fennevio.apps.undelete.ui.base.BaseRecyclerAdapter
import fennevio.apps.undelete.ui.base.PurchaseCapable
import fennevio.apps.undelete.util.AnalyticsLogger
import fennevio.apps.undelete.util.AppEvents
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.ChatTemplates
import fennevio.apps.undelete.storage.svc.aidl.StorageServiceClient
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.kt.ext.beginActionMode
import tiny.lib.kt.ext.find
import tiny.lib.kt.ext.launchActivity
import tiny.lib.kt.ext.logDebug
import tiny.lib.kt.ext.logError
import tiny.lib.kt.util.runOnUi
import tiny.lib.log.LogUtils
import tiny.lib.misc.annotations.PreferenceResource
import tiny.lib.misc.app.ExKtPreferenceDialogFragment
import tiny.lib.misc.app.ViewBuildersKt
import tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Collections
import java.util.Comparator
import java.util.Formatter

class CallLogRestoreFragment : BaseRestoreSupportFragment(), PurchaseCapable {

    /**
     * Whether the select-all action last selected every item; the next press then clears the
     * selection. onCreate of the action mode resets it to false.
     */
    protected var allSelected = false
    /**
     * Non-null only while the contextual bar is shown; the mode's onDestroy sets it back to null,
     * so updateActionMode starts a new mode on the next non-empty selection.
     */
    protected var actionMode: ActionMode? = null

    /**
     * While this is true, onExportClicked skips the licence check and the purchase prompt and goes
     * straight to doExport.
     */
    private val isFree = true

    protected val itemsView: SuperRecyclerView by ViewBuildersKt.createView(this, null)
    /**
     * Holds both the listed rows and the current selection; onCellFound, onScanFinished, the
     * action mode and doExport all read or replace its contents.
     */
    private val adapter = CallLogAdapter()
    override val fileTypes: Array<FileType> = arrayOf(FileType.CALL_LOGS_DB)

    /**
     * The contacts database is only the fallback; getDataDbFile first tries the call-log database.
     */
    override val databaseName: String = CallLogTable.getContactsDbName()

    public override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val manager = LinearLayoutManager(activity)
        itemsView.hideProgress()
        itemsView.hideMoreProgress()
        itemsView.setLayoutManager(manager)
        itemsView.setAdapter(adapter)

        adapter.setOnItemChanged { updateActionMode() }

        startScanFor(bundle)
    }

    /**
     * Resolves the call-log database path through the base class and asks the storage service
     * whether it exists and is readable. If so, it opens a descriptor for it once and closes it at
     * once, so the file is known to open before it is returned. Otherwise it falls back to the
     * file for databaseName.
     */
    override fun getDataDbFile(databaseName: String, bundle: Bundle?): File {
        val altFile = super.getDataDbFile(CallLogTable.getCallLogDbName(), bundle)
        val conn = StorageServiceClient.instance
        val viewInfo = conn.getFileInfo(altFile.absolutePath)
        if (viewInfo.exists() && viewInfo.canRead()) {
            // Successfully open.
            conn.openParcelFd(altFile.absolutePath).close()
            return altFile
        }

        return super.getDataDbFile(databaseName, bundle)
    }

    /**
     * Orders rows by formatted number, then date, then call type, then duration, each key used
     * only on a tie in the one before. Example: two rows with the same number and date, types 1
     * and 2, sort with type 1 first. Dates and durations are compared with explicit branches
     * rather than subtraction.
     */
    override val cellComparator: Comparator<ValueSource>
        get() = Comparator { lhs, rhs ->
            // Compare by phone number.
            var cmpRes = formattedNumberOf(lhs).compareTo(formattedNumberOf(rhs))
            if (cmpRes == 0) {

                // Compare by date.
                val lhsDate = dateOf(lhs)
                val rhsDate = dateOf(rhs)
                cmpRes = if (lhsDate < rhsDate) -1 else if (lhsDate == rhsDate) 0 else 1
                if (cmpRes == 0) {

                    // Compare by type.
                    cmpRes = typeOf(lhs).compareTo(typeOf(rhs))
                    if (cmpRes == 0) {

                        // Compare by duration.
                        val lhsDur = durationOf(lhs)
                        val rhsDur = durationOf(rhs)
                        cmpRes = if (lhsDur < rhsDur) -1 else if (lhsDur == rhsDur) 0 else 1
                    }
                }
            }
            cmpRes
        }


    override fun openDbFor(db: QueryService): MessageTable {
        return CallLogTable(db)
    }

    override fun openStorageDb(file: File): MessageTable {
        return CallLogTable(file.absolutePath)
    }

    /**
     * Reads a plain SQLite cursor by literal column names and turns each row into a
     * RestoredMessage. The row's _id becomes its row id, and the values are keyed by
     * CallLogTable's column names, which the accessors at the end of the class read. An empty
     * cursor fails moveToFirst and yields an empty list.
     */
    override fun parseCells(cursor: Cursor): List<ValueSource> {
        val numColIdx = cursor.getColumnIndex("number")
        val dateColIdx = cursor.getColumnIndex("date")
        val typeColIdx = cursor.getColumnIndex("type")
        val durationColIdx = cursor.getColumnIndex("duration")
        val idColIdx = cursor.getColumnIndex("_id")

        val items = ArrayList<RestoredMessage>()
        if (cursor.moveToFirst()) {
            do {
                items.add(
                    RestoredMessage(
                        cursor.getLong(idColIdx),
                        mapOf(Pair(CallLogTable.getNumberColumn(), cursor.getString(numColIdx)),
                            Pair(CallLogTable.getTypeColumn(), cursor.getInt(typeColIdx)),
                            Pair(CallLogTable.getDurationColumn(), cursor.getLong(durationColIdx)),
                            Pair(CallLogTable.getDateColumn(), cursor.getLong(dateColIdx)))
                    )
                )
            } while (cursor.moveToNext())
        }

        // Copies into a read-only list before it is logged and returned.
        val existingCalls = items.toList()
        if (LogUtils.DEBUG) {
            logDebug("Found " + existingCalls.size + " existing logs", null)
        }
        return existingCalls
    }

    /**
     * Same row mapping as parseCells, but for a service-side cursor, and the column indexes are
     * looked up by CallLogTable's column names instead of literal strings.
     */
    override fun listCellsFrom(cursor: DatabaseCursor): List<ValueSource> {
        // Populate calls from internal phone db.
        val numColIdx = cursor.getColumnIndex(CallLogTable.getNumberColumn())
        val dateColIdx = cursor.getColumnIndex(CallLogTable.getDateColumn())
        val typeColIdx = cursor.getColumnIndex(CallLogTable.getTypeColumn())
        val durationColIdx = cursor.getColumnIndex(CallLogTable.getDurationColumn())
        val idColIdx = cursor.getColumnIndex("_id")

        val items = ArrayList<RestoredMessage>()
        if (cursor.moveToFirst()) {
            do {
                items.add(
                    RestoredMessage(
                        cursor.getLong(idColIdx),
                        mapOf(Pair(CallLogTable.getNumberColumn(), cursor.getString(numColIdx)),
                            Pair(CallLogTable.getTypeColumn(), cursor.getInt(typeColIdx)),
                            Pair(CallLogTable.getDurationColumn(), cursor.getLong(durationColIdx)),
                            Pair(CallLogTable.getDateColumn(), cursor.getLong(dateColIdx)))
                    )
                )
            } while (cursor.moveToNext())
        }

        val existMessages = items.toList()
        if (LogUtils.DEBUG) {
            logDebug("Found " + existMessages.size + " logs", null)
        }
        return existMessages
    }


    /**
     * The row id is the adapter's current item count, so rows get 0, 1, 2… in the order they are
     * found, and getItemId hands these on as stable ids. The entry also stores numberFormatted and
     * displayName, which formattedNumberOf and displayNameOf read later.
     */
    override fun onCellFound(cell: ValueSource) {
        val restoredMessage = RestoredMessage( adapter.items.size.toLong(), mapOf(
                Pair(CallLogTable.getNumberColumn(), numberOf(cell)),
                Pair("numberFormatted", formatPhoneNumberLocale(numberOf(cell))),
                Pair(CallLogTable.getTypeColumn(), typeOf(cell)),
                Pair(CallLogTable.getDurationColumn(), durationOf(cell)),
                Pair(CallLogTable.getDateColumn(), dateOf(cell)),
                Pair("displayName", getPhoneNumberDisplayName(numberOf(cell)))
        ))
        // get() blocks the caller until the UI thread has appended the item and refreshed the
        // list.
        runOnUi {
            adapter.items.add(restoredMessage)
            adapter.notifyDataSetChanged()
        }.get()
    }

    /**
     * Only toggles the selection; the callback registered in onViewCreated carries the change on
     * to updateActionMode.
     */
    protected fun onItemClicked(position: Int) {
        val item = adapter.items[position]
        adapter.toggleSelection(item)
    }

    protected open fun inflateActionMenu(menu: Menu) {
        activity!!.menuInflater.inflate(R.menu.message_restore_action_mode, menu)
    }

    /**
     * A non-empty selection starts the action mode the first time and later only updates its
     * "selected" title. An empty selection finishes the mode, and its onDestroy clears the
     * selection and nulls actionMode.
     */
    @SuppressLint("StringFormatMatches")
    protected open fun updateActionMode() {
        if (adapter.selectedItems.size > 0) {
            if (actionMode == null) {
                actionMode = hostActivity?.beginActionMode {
                    onCreate { mode, menu ->
                        allSelected = false
                        actionMode = mode
                        mode.title = getString(R.string.cab_selected, adapter.selectedItems.size)
                        inflateActionMenu(menu)
                        true
                    }
                    onPrepare { mode, _ ->
                        mode.title = getString(R.string.cab_selected, adapter.selectedItems.size)
                        true
                    }
                    onDestroy {
                        actionMode = null
                        adapter.clearSelection()
                    }
                    onActionItem { mode, item ->
                        when (item.itemId) {
                            // Example: with 3 of 10 rows selected and allSelected false, all 10
                            // are added, the list redraws, the title shows 10, and the flag
                            // becomes true. The next press clears the selection, so
                            // updateActionMode finishes the mode.
                            R.id.menu_item_select_all -> {
                                // Toggles between selecting every item and clearing the selection.
                                if (allSelected)
                                    adapter.clearSelection()
                                else {
                                    for (m in adapter.items)
                                        adapter.selectedItems.add(m)

                                    adapter.notifyDataSetChanged()
                                }
                                updateActionMode()
                                allSelected = !allSelected
                            }
                            else -> onActionItemClicked(mode, item)
                        }
                        true
                    }
                }
            } else {
                actionMode?.title = getString(R.string.cab_selected, adapter.selectedItems.size)
            }
        } else
            actionMode?.finish()

    }

    /**
     * Only the save item is handled; it shows the export chooser, whose onExport callback runs
     * onExportClicked.
     */
    protected fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem) {
        when (menuItem.itemId) {
            R.id.menu_item_save_menu -> {
                val fragment = ExportSelectFragment()
                fragment.onExport = { onExportClicked() }
                fragment.show(activity!!.supportFragmentManager, ExportSelectFragment.TAG)
            }
        }
    }

    /**
     * The analytics event is logged before any licence check, so it is recorded even when the
     * purchase prompt is shown instead.
     */
    protected open fun onExportClicked() {
        AnalyticsLogger.instance.logAppDataRestore("Calls")

        if (!isFree && !AppSettings.INSTANCE.isLicensed) {
            showPurchase(activity!!,
                    R.string.title_unlock_features,
                    R.string.message_unlock_app_data_features_restore,
                    R.string.buy,
                    rewardCallback = (activity as BaseActivity)::rewardCallback,
                    allowReward = true) { doExport() }
            return
        }

        doExport()

    }

    /**
     * Exports the selected rows sorted by date, oldest first. The shared builder and formatter are
     * cleared before each use because Formatter appends to the builder. checkMainThread requires a
     * main-thread caller. The writing runs as the task of a progress dialog.
     */
    private fun doExport() {
        val selectedMsgs = sortByDate(ArrayList(adapter.selectedItems))
        val builder = StringBuilder(30)
        val formatter = Formatter(builder)
        AppContextHolder.context.checkMainThread()
        val dialogBuilder = Dialogs.ProgressBuilder()
        dialogBuilder.setTitle(R.string.working)
        dialogBuilder.setMessage(R.string.exporting_data)
        dialogBuilder.setTask {
            try {
                // Falls back to /sdcard when the public Documents directory is null.
                val exportDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        ?: File("/sdcard")
                        , "Undeleter")
                exportDir.mkdirs()

                val appName = getAppName(null)
                val dateStr = DateUtils.formatDateTime(
                        AppContextHolder.context, System.currentTimeMillis()
                        , DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                // The name is the app name, an underscore and the current date-time with spaces,
                // commas, dots and colons replaced by underscores. If that file exists, " (1)", "
                // (2)" and so on are appended until a free name is found.
                val exportName = appName + "_" + Regex("[\\s,.:]").replace(dateStr, "_")
                var exportFile = File(exportDir, "$exportName.html")
                var fileNo = 1

                while (exportFile.exists()) {
                    exportFile = File(exportDir, "$exportName ($fileNo).html")
                    fileNo++
                }

                // The page title keeps the date-time as formatted, since it is not part of a path.
                val prefTitle = getAppName(null) + " " + DateUtils.formatDateTime(AppContextHolder.context, System.currentTimeMillis()
                        , DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

                OutputStreamWriter(FileOutputStream(exportFile), Charsets.UTF_8).use {
                    ChatTemplates.INSTANCE.writeChatPage(it, prefTitle) { page ->
                        page.writeThreadContent { thread ->
                            for (message in selectedMsgs.asSequence()) {
                                val phoneNum = formattedNumberOf(message)
                                val displayName = displayNameOf(message)
                                val date = dateOf(message)
                                builder.setLength(0)
                                DateUtils.formatDateRange(AppContextHolder.context, formatter, date, date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                                val messageDate = formatter.toString()
                                builder.setLength(0)
                                // Type 1 is written as incoming and 2 as outgoing, each with its
                                // elapsed duration. Any other type is written as missed with no
                                // duration, the same mapping the list uses.
                                when (typeOf(message)) {
                                    1 -> thread.writeIncomingNumberedMessage(displayName, phoneNum, getString(R.string.item_call_incoming, DateUtils.formatElapsedTime(builder, durationOf(message))), messageDate)
                                    2 -> thread.writeOutgoingNumberedMessage(displayName, phoneNum, getString(R.string.item_call_outgoing, DateUtils.formatElapsedTime(builder, durationOf(message))), messageDate)
                                    else -> thread.writeMissedNumberedMessage(displayName, phoneNum, getString(R.string.item_call_missed), messageDate)
                                }
                            }
                        }
                    }

                    // After flushing, a toast with the file path is shown on the UI thread and the
                    // file is opened in HtmlPreviewActivity, passed as EXTRA_FILE_PATH.
                    it.flush()
                    this@CallLogRestoreFragment.runOnUi {
                        Toast.makeText(AppContextHolder.context,
                                AppContextHolder.context.getString(R.string.toast_text_export_complete
                                        , exportFile.absolutePath), Toast.LENGTH_LONG)
                                .show()

                        val params = arrayOf(AppEvents.EXTRA_FILE_PATH to exportFile.absolutePath)
                        activity!!.launchActivity(null, HtmlPreviewActivity::class.java, params)
                    }
                }
            } catch (e: Exception) {
                // Any failure while preparing or writing the file is only logged; the preview is
                // opened only after a successful write.
                val future = this@CallLogRestoreFragment.runOnUi { "Error" }
                if (future != null && future is CharSequence) {
                    logError(future, e)
                } else {
                    logError("Error", e)
                }
            }
        }
        Dialogs.ProgressDialog(dialogBuilder).show()
    }


    /**
     * Sorts the given list in place by date, ascending, and returns the same list so calls can be
     * chained. Equal dates keep their order, since Collections.sort is stable.
     */
    protected fun sortByDate(items: MutableList<ValueSource>): MutableList<ValueSource> {
        Collections.sort(items) { lhData, rhData ->
            val lhsDate = dateOf(lhData)
            val rhsDate = dateOf(rhData)
            val cmpRes = if (lhsDate < rhsDate) -1 else if (lhsDate == rhsDate) 0 else 1
            cmpRes
        }
        return items
    }

    /**
     * Sorts a copy off the UI thread, so the adapter's live list is not changed mid-sort. The copy
     * then replaces the list on the UI thread, and get() waits for that swap.
     */
    public override fun onScanFinished() {
        val items = ArrayList(adapter.items)
        sortByDate(items)
        runOnUi {
            adapter.items = items
            adapter.notifyDataSetChanged()
        }.get()
    }

    /**
     * Reads every row of the calls table with no filter and no order, since sorting happens in
     * onScanFinished.
     */
    override fun queryCursor(db: SQLiteDatabase): Cursor = db.rawQuery("SELECT * FROM " + CallLogTable.getCallsTable(), null)

    /**
     * Service-side variant of the same query, with an empty argument array because the SQL has no
     * placeholders.
     */
    override fun queryCursor(db: QueryService): DatabaseCursor? =
            db.rawQuery("SELECT * FROM ${CallLogTable.getCallsTable()}", arrayOf())

    /**
     * These accessors read fields through CallLogTable.columns; displayName and numberFormatted
     * are read directly by key.
     */
    private fun numberOf(cell: ValueSource): String = CallLogTable.columns.readNumber(cell)

    private fun displayNameOf(cell: ValueSource): String? = cell.getValue("displayName") as? String

    private fun dateOf(cell: ValueSource): Long = CallLogTable.columns.readDate(cell)

    // Falls back to the raw number when no formatted one was stored.
    private fun formattedNumberOf(cell: ValueSource): String = cell.getValue("numberFormatted") as? String ?: numberOf(cell)

    private fun typeOf(cell: ValueSource): Int = CallLogTable.columns.readType(cell)

    private fun durationOf(cell: ValueSource): Long = CallLogTable.columns.readDuration(cell)

    // Data adapter.
    private inner class CallLogAdapter : BaseRecyclerAdapter<ValueSource, CallLogViewHolder>() {
        // The colours are resolved on first bind; no locking is used, since binding happens on the
        // UI thread.
        val inboxColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_incoming) }
        val outboxColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_outgoing) }
        val missedColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_missed) }
        // Reused across binds to avoid allocation; it is cleared before and after each format
        // because Formatter appends.
        private val builder = StringBuilder(50)
        private val formatter = Formatter(builder)
        var items = ArrayList<ValueSource>()

        init {
            // Stable ids come from each item's row id (see getItemId), so rows keep their identity
            // across notifyDataSetChanged.
            setHasStableIds(true)
        }

        override fun onBindViewHolder(holder: CallLogViewHolder, position: Int) {
            val item = items[position]
            with(holder) {
                // Set selection.
                selectCheckBox.isChecked = isSelected(item)

                // Set title, message part.
                val name = displayNameOf(item)
                val formattedNumber = formattedNumberOf(item)
                // With a known contact name, the name is the title and the formatted number the
                // subtitle; otherwise the number is the title and the subtitle is hidden.
                if (name != null) {
                    titleView.text = name
                    subtitleView.text = formattedNumber
                    subtitleView.visibility = View.VISIBLE
                }
                else {
                    titleView.text = formattedNumber
                    subtitleView.visibility = View.GONE
                }

                // Show call data.
                val date = dateOf(item)
                builder.setLength(0)
                DateUtils.formatDateRange(AppContextHolder.context, formatter, date, date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                dateView.text = formatter.toString()
                builder.setLength(0)

                // Incoming and missed calls turn the side mark by 180° and outgoing calls leave it
                // at 0°; each gets its own colour. Only incoming and outgoing show a duration.
                when (typeOf(item)) {
                    1 -> {
                        ViewCompat.setRotation(sideMarkView, 180f)
                        sideMarkView.setColorFilter(inboxColor)
                        kindView.text = getString(R.string.item_call_incoming, DateUtils.formatElapsedTime(builder, durationOf(item)))
                    }
                    2 -> {
                        ViewCompat.setRotation(sideMarkView, 0f)
                        sideMarkView.setColorFilter(outboxColor)
                        kindView.text = getString(R.string.item_call_outgoing, DateUtils.formatElapsedTime(builder, durationOf(item)))
                    }
                    else -> {
                        ViewCompat.setRotation(sideMarkView, 180f)
                        sideMarkView.setColorFilter(missedColor)
                        kindView.text = getString(R.string.item_call_missed)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder =
                CallLogViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_call_log, parent, false))

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].getRowId()
    }


    /**
     * The whole row is clickable; a click passes adapterPosition to onItemClicked to toggle that
     * row's selection.
     */
    private inner class CallLogViewHolder(root: View) : RecyclerView.ViewHolder(root), View.OnClickListener {

        val titleView = root.find(R.id.title) as TextView
        val subtitleView = root.find(R.id.subTitle) as TextView
        val kindView = root.find(R.id.itemKind) as TextView
        val dateView = root.find(R.id.date) as TextView
        val sideMarkView = root.find(R.id.sideMark) as ImageView
        val selectCheckBox = root.find(R.id.selectCheck) as CheckBox

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            onItemClicked(adapterPosition)
        }
    }

    /**
     * Preference dialog built from call_log_restore_preferences. onExport is a no-op until the
     * host assigns it before showing the dialog; clicking the restore-to-file preference runs it
     * and then dismisses the dialog.
     */
    @PreferenceResource("R.xml.call_log_restore_preferences")
    class ExportSelectFragment : ExKtPreferenceDialogFragment() {

        var onExport: () -> Unit = {}

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        /**
         * Bound to the preference named after the property, which onViewCreated wires to the
         * export callback.
         */
        val prefItemRestoreToFile: Preference by AppContextHolder.context.preference()

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            prefItemRestoreToFile.setOnPreferenceClickListener {
                onExport()
                dismiss()
                true
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.setTitle(R.string.call_log_restore_select_title)
            return dialog
        }

        companion object {
            /**
             * Used as the fragment tag when the dialog is shown.
             */
            val TAG = "ExportSelectFragment"
        }
    }

}
