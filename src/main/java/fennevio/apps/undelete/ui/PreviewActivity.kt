/*
 * Shows one recovered file full-screen in a preview fragment chosen by its type and offers save,
 * share, cloud upload and shred actions from the menu. onCreate reads the storage volume, file
 * index and deep-scan flag from the intent built by createIntent, or from saved state. It resolves
 * the file into currentFile, which the menu callbacks and RestoreAction read afterwards. Saving
 * passes a RestoreAction to showPurchase; it asks for a folder, then copies the file on a worker
 * thread while restoreProgress is shown inside the progress layout. A license event rebuilds the
 * menu so the share items switch over.
 */
package fennevio.apps.undelete.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteException
import android.support.v4.view.MenuItemCompat
import android.support.v7.view.ActionMode
import android.support.v7.widget.ShareActionProvider
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.trello.rxlifecycle2.android.ActivityEvent
import fennevio.apps.undelete.R
import fennevio.apps.undelete.content.FileObjectContentProvider
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.GenericFileObject
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.BaseAdsActivity
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.base.PurchaseCapable
import fennevio.apps.undelete.ui.base.RestoreHost
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard
import fennevio.apps.undelete.ui.base.wizard.ShredWizard
import fennevio.apps.undelete.ui.fragments.preview.AudioPreviewFragment
import fennevio.apps.undelete.ui.fragments.preview.EpubPreviewFragment
import fennevio.apps.undelete.ui.fragments.preview.ImagePreviewFragment
import fennevio.apps.undelete.ui.fragments.preview.TextPreviewFragment
import fennevio.apps.undelete.ui.fragments.preview.VideoPreviewFragment
import fennevio.apps.undelete.ui.fragments.preview.ZipPreviewFragment
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame
import fennevio.apps.undelete.util.AnalyticsLogger
import fennevio.apps.undelete.util.AppEvents
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.toIntent
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ViewBuildersKt
import tiny.lib.misc.events.EventLogger

/**
 * Most overridden members here just return or assign this activity's own fields, such as the
 * volume, the progress holders, the abort flags and the restoring and shredding flags.
 */
@ContentView("R.layout.preview_activity")
class PreviewActivity : BaseAdsActivity(), PurchaseCapable, RestoreHost, RestoreWizard, ShredWizard, EventLogger.Listener {

    private val actionMode: ActionMode? = null
    override fun getActionMode(): ActionMode? = actionMode

    private var restoring = false
    override fun getRestoring(): Boolean = restoring
    override fun setRestoring(restoring: Boolean) { this.restoring = restoring }
    private var working = false

    /**
     * Comes from the deep-scan extra and is written back on save. It is the only thing deciding
     * whether the shred menu item is visible.
     */
    private var shredAllowed = false

    private var shredding = false
    override fun getShredding(): Boolean = shredding
    override fun setShredding(shredding: Boolean) { this.shredding = shredding }

    /**
     * The delegated property would otherwise get a JVM getter named getProgress, which would clash
     * with the getProgress() override below; renaming the generated getter avoids that.
     */
    @get:JvmName("progressLayout")
    private val progress: GrowingLayout by ViewBuildersKt.createView(this, null)
    override fun getProgress(): GrowingLayout = progress
    private val noPreviewText: TextView by ViewBuildersKt.createView(this, null)
    private val mainFrame: SmartUpdateFrame by ViewBuildersKt.createView(this, null)

    /**
     * Atomic because restoreAborted is handed to the copy running on a worker thread while the UI
     * thread may set it. shredAborted is the matching flag for shredding.
     */
    private val shredAborted = AtomicBoolean()
    override fun getShredAborted(): AtomicBoolean = shredAborted
    private var canFinishFlag: Boolean = true
    private val restoreAborted = AtomicBoolean()
    override fun getRestoreAborted(): AtomicBoolean = restoreAborted

    override fun getContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag is set on the window before super.onCreate runs.
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        super.onCreate(savedInstanceState)

        // reset progress bar data
        restoreProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false)!!)

        // Both holders are inflated with attachToRoot false. The restore view is only added to
        // progress when a copy starts (onDirectoryChosen) and removed when it ends.
        shredProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false)!!)

        // @formatter:off
        working = false
        shredding = false
        canFinishFlag = true
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setTitle(R.string.app_name_ab)
        }
        // @formatter:on

        progress.setNeighbourView(mainFrame)

        noPreviewText.visibility = View.GONE

        // On recreation the saved state replaces the intent extras. onSaveInstanceState writes
        // the volume, the file index, the deep-scan flag and "generic_fo".
        var intentExtras: Bundle? = savedInstanceState
        if (savedInstanceState == null) {
            intentExtras = intent?.extras
        }

        // getBoolean already yields false for a missing key, so the elvis only applies when there
        // are no extras at all. In that case the field's default false stays.
        shredAllowed = intentExtras?.getBoolean(ScanActivity.EXTRA_DEEP_SCAN) ?: shredAllowed

        // Without a volume the activity finishes at once. All later setup, including the event
        // registration, is skipped.
        val volumeData = intentExtras?.getParcelable<StorageVolume>(ScanActivity.EXTRA_VOLUME) ?: return finish()
        volume = volumeData

        // -1 marks "no file", both as getInt's default for an absent key and as the value
        // onSaveInstanceState writes when currentFile is null. Either way only the no-preview text
        // is shown.
        val fileIndex = intentExtras?.getInt(FileSystemScanner.indexName, -1) ?: -1
        if (fileIndex == -1) {
            noPreviewText.visibility = View.VISIBLE
        } else {
            // A generic object travels whole as a Parcelable. Otherwise the index is resolved
            // through the scanner, which may return null if it no longer knows the file.
            val fod: FileObject? = if (intentExtras?.containsKey("generic_fo") == true)
                intentExtras?.getParcelable<GenericFileObject>("generic_fo")
            else
                FileSystemScanner.instance.getFile(fileIndex)
            if (fod == null) {
                noPreviewText.visibility = View.VISIBLE
            } else {
                currentFile = fod
                val isGeneric = fod is GenericFileObject
                // The last argument is "No" for a generic object and "Yes" for a scanner-indexed
                // file.
                AnalyticsLogger.instance.logFilePreview(fod.type.name, FileType.FileTypeTabs.getTabName(fod.type.category), if (isGeneric) "No" else "Yes")

                supportActionBar?.let { ab ->
                    ab.subtitle = fod.displayName
                }

                // The fragment gets the same index and, for generic objects, the same "generic_fo"
                // parcel, so it can resolve the same file on its own.
                val args = Bundle()
                with(args) {
                    putInt(FileSystemScanner.indexName, fileIndex)
                    if (isGeneric)
                        putParcelable("generic_fo", fod as Parcelable)
                }

                // Order matters. Category 1 is tested before EPUB, and EPUB before categories 0
                // and 8. An EPUB whose category is 8 therefore gets EpubPreviewFragment, not the
                // text preview. Any category not listed leaves fragment null and shows the
                // no-preview text.
                val fragment = when {
                    fod.type.category == 1 -> ImagePreviewFragment()
                    fod.type == FileType.EPUB -> EpubPreviewFragment()
                    fod.type.category == 0 || fod.type.category == 8 -> TextPreviewFragment()
                    fod.type.category == 16 -> ZipPreviewFragment()
                    fod.type.category == 2 -> AudioPreviewFragment()
                    fod.type.category == 4 -> VideoPreviewFragment()
                    else -> null
                }

                if (fragment != null) {
                    fragment.arguments = args
                    supportFragmentManager.beginTransaction().let { ft ->
                        ft.replace(R.id.previewFrame, fragment)
                        ft.commit()
                    }

                    // The menu is rebuilt now that currentFile is set, because onCreateOptionsMenu
                    // only builds the share intent when a file is present.
                    supportInvalidateOptionsMenu()
                } else
                    noPreviewText.visibility = View.VISIBLE
            }
        }

        // Registration is bound to the DESTROY lifecycle event. While it lasts, onEvent receives
        // license changes.
        eventLogger.register(this, this, ActivityEvent.DESTROY)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState?.putParcelable(ScanActivity.EXTRA_VOLUME, volume)
        // The index is stored, so a restored activity re-resolves the file through the scanner;
        // a generic object is stored whole.
        outState?.putInt(FileSystemScanner.indexName, currentFile?.state ?: -1)
        outState?.putBoolean(ScanActivity.EXTRA_DEEP_SCAN, shredAllowed)
        (currentFile as? GenericFileObject)?.let { outState?.putParcelable("generic_fo", it) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.preview_activity, menu)

        // Shredding is only offered when the activity was opened from a deep scan.
        menu?.findItem(R.id.menu_item_shred)?.isVisible = shredAllowed

        // The share provider is configured once, at menu creation, with a content URI from
        // FileObjectContentProvider. The read-permission flag lets the receiving app open that
        // URI.
        menu?.findItem(R.id.menu_item_share_data)?.let { shareMenuItem ->
            currentFile?.let { fod ->
                val uri = FileObjectContentProvider.buildUri(fod)
                val shareProvider = MenuItemCompat.getActionProvider(shareMenuItem)
                val shareIntent = Intent(Intent.ACTION_SEND)

                if (shareProvider is ShareActionProvider) {
                    shareProvider.apply {
                        setShareHistoryFileName("share_history.xml")
                        setShareIntent(shareIntent.setType(fod.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM, uri))
                    }
                }
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val isGeneric = currentFile is GenericFileObject

        if (!isGeneric) {
            val fod = currentFile
            val type = fod?.type
            // Example: an unlicensed user viewing a scanned image (category 1) gets the real share
            // item. The same user viewing a text file (category 0) gets share_fake instead, which
            // opens the purchase dialog.
            val isLicensed = (fod != null && type != null && type.category == 1) || AppSettings.INSTANCE.isLicensed

            menu?.findItem(R.id.menu_item_share_data)?.isVisible = isLicensed
            menu?.findItem(R.id.menu_item_share_fake)?.isVisible = !isLicensed
        } else {
            // Generic objects never offer sharing, whatever the license state.
            menu?.findItem(R.id.menu_item_share_data)?.isVisible = false
            menu?.findItem(R.id.menu_item_share_fake)?.isVisible = false
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item?.itemId

        when (itemId) {
            R.id.menu_item_save -> saveFile()
            R.id.menu_item_share_fake -> showPurchase(this, rewardCallback = this::rewardCallback, allowReward = true)
            R.id.menu_item_upload_gdrive -> uploadToDrive()
            R.id.menu_item_upload_dropbox -> uploadToDropbox()
            R.id.menu_item_shred -> shredCurrentFile()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    private fun shredCurrentFile() {
        // A request made while a shred is already running is ignored. On completion the activity
        // returns RESULT_OK and closes.
        if (!shredding) {
            val f = currentFile ?: return
            shredFiles(listOf(f)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    fun uploadToDrive() {
        // The file is captured before the purchase dialog opens, so the upload started after
        // purchase uses that same file.
        currentFile?.let {
            val fo = it
            showPurchase(this, rewardCallback = this::rewardCallback, allowReward = true) {
                startRestoreToDrive(mutableListOf(fo))
            }
        }
    }

    fun uploadToDropbox() {
        currentFile?.let {
            val fo = it
            showPurchase(this, rewardCallback = this::rewardCallback, allowReward = true) {
                startRestoreToDropbox(mutableListOf(fo))
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Asks for a target folder and restores the current file there.
     */
    fun saveFile() {
        // A fresh RestoreAction runs only once the purchase or reward flow calls onPurchased.
        showPurchase(this, rewardCallback = this::rewardCallback, allowReward = true, onPurchased = RestoreAction())
    }

    /**
     * The files argument is ignored. It always runs the folder chooser for currentFile.
     */
    override fun restoreFiles(files: List<FileObject>?) = RestoreAction()()

    fun showRestoreToast(success: Boolean, dir: File) {
        val path = dir.absolutePath!!
        // Called from the worker thread in RestoreAction.saveFile, so the toast is built on the UI
        // thread.
        this@PreviewActivity.runOnUiThread {
            if (success) {
                SuperActivityToast.create(this@PreviewActivity, 2).apply {
                    val data = Bundle()
                    data.putString("dir", path)
                    // The target path travels in the Bundle given as token and is read back in the
                    // click listener to open the folder listing.
                    setOnButtonClickListener("brs-sv-2", data) { _, token ->
                        startActivity(FSListActivity.createIntent((token as Bundle).getString("dir")))
                    }

                    setButtonText(getString(R.string.view))
                    setText(getString(R.string.toast_text_restore_success_multiple))
                    setDuration(3500)
                    setFrame(2)
                    show()
                }
            } else {
                SuperActivityToast.create(this@PreviewActivity, 1).apply {
                    setText(getString(R.string.toast_text_restore_error_multiple))
                    setDuration(3500)
                    setFrame(2)
                    show()
                }
            }
        }
    }

    override fun onBackPressed() {
        canFinishFlag = false
        // && short-circuits: the shred abort is only asked about when the restore abort check
        // returns true. Both must pass before the activity goes back.
        if (confirmAbortRestore() && confirmAbortShred())
            super.onBackPressed()
    }

    @Throws(RemoteException::class)
    override fun onEvent(event: String, data: Array<Any>?) {
        super.onEvent(event, data)
        if (event == AppEvents.licenseEvent)
            // A license change re-runs onPrepareOptionsMenu, swapping share_fake for share_data.
            invalidateOptionsMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Set only in onCreate. It stays null when no file could be resolved, which turns save,
     * upload, shred and share into no-ops.
     */
    private var currentFile: FileObject? = null

    // it is important that variables get initialized in onCreate
    private lateinit var volume: StorageVolume
    override fun getVolume(): StorageVolume = volume

    private lateinit var restoreProgress: ProgressHolder
    override fun getRestoreProgress(): ProgressHolder = restoreProgress

    private lateinit var shredProgress: ProgressHolder
    override fun getShredProgress(): ProgressHolder = shredProgress

    companion object {
        /**
         * The extras mirror the keys onCreate reads. A null volume makes the preview finish
         * immediately, and a GenericFileObject is also sent whole because the scanner index alone
         * cannot resolve it.
         */
        fun createIntent(file: FileObject, volume: StorageVolume?, deepScan: Boolean = false): Intent =
                PreviewActivity::class.java.toIntent()
                        .putExtra(FileSystemScanner.indexName, file.state)
                        .putExtra(ScanActivity.EXTRA_VOLUME, volume)
                        .putExtra(ScanActivity.EXTRA_DEEP_SCAN, deepScan)
                        .apply {
                            if (file is GenericFileObject)
                                putExtra("generic_fo", file as Parcelable)
                        }
    }

    /**
     * A function object, so it can be passed as the onPurchased callback and also called directly
     * from restoreFiles.
     */
    private inner class RestoreAction : () -> Unit {
        override fun invoke() {
            restoreFileChooser(this@PreviewActivity)
        }

        private fun restoreFileChooser(context: PreviewActivity) {
            restoreFile(context, currentFile, context.volume) { folder ->
                onDirectoryChosen(folder)
            }
        }

        private fun onDirectoryChosen(folder: String) {
            currentFile?.let { fo ->
                working = true
                // Cleared before each copy so an abort from an earlier restore does not cancel the
                // new one.
                restoreAborted.set(false)
                progress.addView(restoreProgress.view)
                // The copy runs on the shared thread pool so the UI thread is not blocked.
                AppContextHolder.threads.execute { saveFile(fo, folder) }
            }
        }

        private fun saveFile(obj: FileObject, folder: String) {
            // The chosen folder is turned into a path by the scanner. mkdirs returning false for
            // an existing directory is harmless, since the target is built either way.
            val dir = File(FileSystemScanner.instance.resolvePath(folder))
            dir.mkdirs()

            val target = File(dir, obj.fileName)

            AnalyticsLogger.instance.logFileRestore(obj.type.name, FileType.FileTypeTabs.getTabName(obj.type.category), if (obj is GenericFileObject) "no" else "yes")

            // The abort flag and progress holder are handed to the copy, which reports through
            // them.
            showRestoreToast(FileSystemScanner.instance.saveFile(obj, target, restoreAborted, restoreProgress), dir)
            // The copied path is passed to the media scanner whether or not the copy succeeded.
            MediaScannerConnection.scanFile(this@PreviewActivity, arrayOf(target.absolutePath ?: ""), null) { _, _ -> }

            // This code runs on the worker thread, so the progress view is detached on the UI
            // thread.
            runOnUiThread {
                progress.removeView(restoreProgress.view)
            }
            working = false
        }
    }
}
