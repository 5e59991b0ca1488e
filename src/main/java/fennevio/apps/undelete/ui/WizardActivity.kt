/*
 * Drives the launcher wizard. onCreate adds eight steps in the order of the step constants, and
 * each step's buttons and list taps move between steps by those indices. The root step loads
 * volumes on a worker thread and then unlocks Next. The scan type chosen in the radio group
 * decides which volumes the volume step lists and which flags startScan sends. The tapped volume
 * is kept in volume and the ticked types in selectedTypes until the restore-type or file-type step
 * hands them to another activity, so later steps assume the earlier ones ran.
 */
package fennevio.apps.undelete.ui

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioGroup
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.sqlite.tables.AppDataApplication
import fennevio.apps.undelete.storage.sqlite.tables.AppDataRegistry
import fennevio.apps.undelete.storage.svc.aidl.StorageServiceClient
import fennevio.apps.undelete.ui.base.BaseAdsActivity
import fennevio.apps.undelete.ui.base.wizard.Wizard
import fennevio.apps.undelete.util.AppEvents
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.PermissionsKt
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ViewBuildersKt
import kotlin.concurrent.thread

/**
 * The launcher: welcome, root check, scan type, storage permission, volume, restore type, then
 * either the file types to scan (and the scan) or the app-data sources (and their restore).
 */
@ContentView("R.layout.wizard_activity")
class WizardActivity : BaseAdsActivity() {

    companion object {
        /**
         * Each value is a step's index and matches the order in which onCreate adds steps; adding
         * or moving a step means renumbering these and every navigate call.
         */
        const val stepStart = 0
        const val stepRootCheck = 1
        const val stepScanType = 2
        const val stepPermission = 3
        const val stepVolumes = 4
        const val stepRestoreType = 5
        const val stepFileTypes = 6
        const val stepAppData = 7

        /** The step in front; a rebuilt wizard shows it again. */
        var stepId = stepStart
    }

    /** A row of the file-type list: a category header, or one type of that category. */
    class FileTypeItem(val isHeader: Boolean, val fileType: FileType, val category: Int)

    class Row(val icon: Drawable?, val title: CharSequence?, val subTitle: CharSequence?)

    /** Rows of icon, title and subtitle. */
    abstract inner class RowAdapter<T> : BaseAdapter() {
        val items = ArrayList<T>()

        abstract fun row(item: T): Row

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        /**
         * All these adapters use one row layout, so any recycled view can be refilled with the row
         * for this position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.wizard_list_item, parent, false)
            val row = row(items[position])
            IconLookup(v).icon.setImageDrawable(row.icon)
            TitleLookup(v).title.text = row.title
            SubTitleLookup(v).subTitle.text = row.subTitle
            return v
        }
    }

    inner class VolumeAdapter : RowAdapter<StorageVolume>() {
        override fun row(item: StorageVolume) = Row(getDrawable(R.drawable.ic_storage), item.path,
                getString(R.string.wizardVolumeSubTitle, item.label, item.fsType))
    }

    private val wizard: Wizard by ViewBuildersKt.createView(this, null)

    private var volumes: List<StorageVolume> = emptyList()
    private var volume: StorageVolume? = null
    private val volumeAdapter = VolumeAdapter()
    /**
     * A set, so ticking a type twice or tapping its header keeps it only once; startScan sends the
     * types in list order, not in the order they were ticked.
     */
    private val selectedTypes = LinkedHashSet<FileType>()

    private val openImageScan = View.OnClickListener { startActivity(Intent(this, ImageScanActivity::class.java)) }

    /**
     * Set while onCreate builds the root step, before checkRoot can run from that step's show or
     * button.
     */
    private lateinit var rootStep: Wizard.WizardBuilder
    /**
     * Set while onCreate builds the scan-type step; the volume step and startScan read the choice
     * from it.
     */
    private lateinit var scanTypes: RadioGroup

    /**
     * Categories are the bit values 1 to 32. Each gives a header row plus one row per type shown
     * in the chooser, so three visible types give four rows. The header's fileType is the
     * category's first type; headers are drawn and matched by category.
     */
    private val fileTypeItems = listOf(1, 2, 4, 8, 16, 32).flatMap { category ->
        val types = FileType.values().filter { it.category == category && it.visibleInChooser }
        listOf(FileTypeItem(true, types[0], category)) + types.map { FileTypeItem(false, it, category) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stepId = stepStart
        wizard.onPageChanged = { stepId = it }
        wizard.setOnExit { finish() }

        val builder = wizard.builder()
        WelcomeStepConfigurer(!AppSettings.INSTANCE.rootRequested).invoke(builder)
        // Next stays off until checkRoot succeeds; the check runs each time the step shows and
        // again from its button.
        rootStep = builder.step {
            RootTestConfigurer(this)
            setNextEnabled(false)
            setOnButton(View.OnClickListener { checkRoot() })
            onShow { checkRoot() }
        }
        builder.step {
            scanType()
            disable()
            imageScan()
            scanTypes = layoutInflater.inflate(R.layout.wizard_scan_type, null) as RadioGroup
            setView(scanTypes)
            setOnButton(openImageScan)
            setOnBack(ScanTypeBackListener(this))
            setOnNext(ScanTypeNextListener(this))
        }
        builder.step {
            setTitle(R.string.wizardPermissionTitle)
            setText(R.string.wizardPermissionText)
            onShow { requestStorage(this) }
            setOnNext(View.OnClickListener { requestStorage(this) })
        }
        builder.step {
            storage()
            // The tapped volume is stored in volume before applyVolumeSelect runs; the
            // restore-type step and startScan rely on it being set.
            setView(listView(volumeAdapter) { position -> applyVolumeSelect(volumeAdapter.items[position].also { volume = it }) })
            onShow {
                // The list is rebuilt on every show. A shred scan offers only emulated volumes,
                // other scans the volumes accept lets through, and both are sorted by
                // StorageVolumeNameComparator. Clearing first keeps repeated visits from doubling
                // rows.
                val shred = scanTypes.checkedRadioButtonId == R.id.scanShred
                volumeAdapter.items.clear()
                volumeAdapter.items.addAll(volumes.filter(if (shred) ::isEmulatedVolume else ::accept)
                        .sortedWith(StorageVolumeNameComparator<StorageVolume>()))
                NotifyAdapterStep(volumeAdapter).configure(this)
            }
            // Back passes over the permission step, which would send the user here again.
            setOnBack(StorageBackListener(this))
        }
        builder.step {
            restoreType()
            imageScanAlt()
            setNextEnabled(false)
            // Row order decides the action: position 0 scans files on the chosen volume and
            // position 1 opens the app-data step. Next stays off, so tapping a row is the only way
            // on.
            val options = listOf(
                    Row(getDrawable(R.drawable.ic_restore_files), getText(R.string.restoreTypeFiles), getText(R.string.restoreTypeFilesSummary)),
                    Row(getDrawable(R.drawable.ic_restore_messages), getText(R.string.restoreTypeAppData), getText(R.string.restoreTypeAppDataSummary)))
            setView(listView(object : RowAdapter<Row>() {
                init { items.addAll(options) }
                override fun row(item: Row) = item
            }) { position -> if (position == 0) applyVolumeAction(volume!!) else navigate(stepAppData) })
            setOnButton(openImageScan)
            setOnBack(RestoreTypeBackListener(this))
            setCancelEnabled(true)
            setOnCancel(RestoreTypeCancelListener(this))
        }
        builder.step {
            fileTypes()
            setView(fileTypeList(this))
            // Next is allowed only while at least one type is ticked, and pressing it starts the
            // scan.
            setNextEnabledWhen { selectedTypes.isNotEmpty() }
            setOnNext(View.OnClickListener { startScan() })
        }
        builder.step {
            appDataScan()
            val list = ListView(this@WizardActivity)
            setView(list)
            onShow {
                ListClearStep(list).configure(this)
                list.adapter = object : RowAdapter<AppDataApplication>() {
                    // Each app is loaded with this activity before its icon and label are shown;
                    // onEach hands back the same list, so the adapter's positions match the
                    // registry list the click handler indexes.
                    init { items.addAll(AppDataRegistry.INSTANCE.apps.onEach { it.load(this@WizardActivity) }) }
                    override fun row(item: AppDataApplication) = Row(item.icon, item.label, item.description)
                }
                list.setOnItemClickListener { _, _, position, _ ->
                    val app = AppDataRegistry.INSTANCE.apps[position]
                    startActivity(Intent(this@WizardActivity, AppDataRestoreActivity::class.java)
                            .putExtra(AppEvents.EXTRA_RESTORE_TYPE, app.type)
                            .putExtra(AppEvents.EXTRA_USE_ROOT, true)
                            .putExtra(AppEvents.EXTRA_PACKAGE_INFO, app.packageInfo))
                }
            }
            setOnBack(View.OnClickListener { navigate(stepRestoreType) })
        }
        builder.build().show(stepId)
    }

    /**
     * Asks the storage service, which runs as root, for the volumes; a failure means no root, and
     * the root-help screen opens.
     */
    private fun checkRoot() {
        rootStep.setText(R.string.wizardRootTestText)
        rootStep.setButtonText(0)
        rootStep.setNextEnabled(false)
        // The lookup can start the root helper and wait for it, so it runs off the main thread;
        // results come back through runOnUiThread.
        thread {
            val found = try {
                // The result is discarded: the call only has to reach the storage service, so
                // missing root surfaces here as an exception.
                StorageServiceClient.instance.volumes
                FileSystemScanner.instance.getUsableVolumes()
            } catch (e: Exception) {
                CrashReportTask(e).run()
                null
            }
            // An empty volume list still counts as root working, but it is reported with no
            // exception attached.
            if (found?.isEmpty() == true) CrashReportTask(null).run()
            runOnUiThread {
                if (found == null) {
                    rootStep.setText(R.string.wizardRootTestFailed)
                    rootStep.tryAgain()
                    startActivity(Intent(this, SupportRootActivity::class.java))
                } else {
                    volumes = found
                    // Recorded so that later launches build the welcome step with false.
                    AppSettings.INSTANCE.setRootRequested(true)
                    rootStep.setText(R.string.wizardRootTestOk)
                    rootStep.setNextEnabled(true)
                }
            }
        }
    }

    private fun requestStorage(step: Wizard.WizardBuilder) {
        // Only a grant moves on to the volume step; a denial leaves the user here, where Next asks
        // again.
        PermissionsKt.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { granted ->
            if (granted) step.navigate(stepVolumes)
        }
    }

    private fun startScan() {
        val scanType = scanTypes.checkedRadioButtonId
        // The flags follow the scan type: scanGeneric gives deep and generic but not shred,
        // scanDeep gives deep only, and scanShred gives shred only. Header rows are dropped from
        // the type list.
        startActivity(ScanActivity.createIntent(volume!!, scanType == R.id.scanDeep || scanType == R.id.scanGeneric, scanType == R.id.scanShred,
                scanType == R.id.scanGeneric, fileTypeItems.filter { !it.isHeader && it.fileType in selectedTypes }.map { it.fileType }))
    }

    private fun listView(adapter: BaseAdapter, onClick: (Int) -> Unit) = ListView(this).also {
        it.adapter = adapter
        it.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> onClick(position) }
    }

    /** A header selects every type of its category; each checkbox toggles its own type. */
    private fun fileTypeList(step: Wizard.WizardBuilder): ListView {
        val adapter = object : BaseAdapter() {
            override fun getCount() = fileTypeItems.size
            override fun getItem(position: Int) = fileTypeItems[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getViewTypeCount() = 2
            // Two view types keep header rows and checkbox rows from being recycled into each
            // other's layout.
            override fun getItemViewType(position: Int) = if (fileTypeItems[position].isHeader) 0 else 1

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = fileTypeItems[position]
                if (item.isHeader) {
                    val v = convertView ?: layoutInflater.inflate(R.layout.wizard_file_type_header, parent, false)
                    TitleLookup(v).title.setText(FileType.FileTypeTabs.getTabTitleRes(item.category))
                    return v
                }
                val v = convertView ?: layoutInflater.inflate(R.layout.wizard_file_type_item, parent, false)
                IconLookup(v).icon.setImageResource(item.fileType.thumbResId)
                val box = v.findViewById<CheckBox>(R.id.checkbox)!!
                // The listener is removed before isChecked is set, so refilling a recycled
                // checkbox does not fire the previous row's listener and change that row's type.
                box.setOnCheckedChangeListener(null)
                box.text = item.fileType.chooserName
                box.isChecked = item.fileType in selectedTypes
                box.setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedTypes.add(item.fileType) else selectedTypes.remove(item.fileType)
                    ShowStepAction(step).invoke(checked)
                }
                return v
            }
        }
        return listView(adapter) { position ->
            val item = fileTypeItems[position]
            if (item.isHeader) {
                // A header tap only adds its category's types and never removes any; redrawing the
                // list then ticks their checkboxes. For example, with X ticked and Y not, both end
                // up in selectedTypes once.
                fileTypeItems.filter(CategoryFilter(item)::matchesCategory).mapTo(selectedTypes) { it.fileType }
                adapter.notifyDataSetChanged()
                ShowStepAction(step).invoke(true)
            }
        }
    }
}
