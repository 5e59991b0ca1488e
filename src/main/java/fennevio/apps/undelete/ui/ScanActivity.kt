/*
 * Drives a recovery scan of one storage volume and shows its results in tabs. onCreate reads the
 * volume and scan options from the saved state or the launching intent, builds the file-list tabs,
 * then has runSafe run runScan on a single-thread executor. The scan callback feeds the shared
 * scanProgress holder and an ongoing notification, which is posted only while the user has left
 * the activity. On leaving, a licensed user's scan keeps running and any other scan is paused;
 * resume and pause events from the service, onNewIntent and onResume undo or change that. The
 * restore and shred code reaches this activity's progress holders, abort flags and action mode
 * through the overridden interface getters, and every exit first passes through confirmExit.
 */
package fennevio.apps.undelete.ui

import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.support.v4.view.ViewPager
import android.support.v7.view.ActionMode
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.squareup.picasso.Picasso
import com.squareup.picasso.clearCache
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.svc.fs.FileSystem
import fennevio.apps.undelete.ui.base.BaseAdsActivity
import fennevio.apps.undelete.ui.base.NotificationChannels
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.base.RestoreHost
import fennevio.apps.undelete.ui.base.TabTitle
import fennevio.apps.undelete.ui.base.OperationResult
import fennevio.apps.undelete.ui.base.PurchaseCapable
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard
import fennevio.apps.undelete.ui.base.wizard.ShredWizard
import fennevio.apps.undelete.ui.fragments.FileListFragment
import fennevio.apps.undelete.ui.fragments.FiltersFragment
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame
import fennevio.apps.undelete.util.AnalyticsLogger
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.FsTrasher
import fennevio.apps.undelete.util.UndeleteService
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.properties.Delegates
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.kt.ext.logDebug
import tiny.lib.kt.ext.logError
import tiny.lib.kt.ext.logWarning
import tiny.lib.kt.ext.toActivityPendingIntent
import tiny.lib.kt.ext.toIntent
import tiny.lib.kt.ext.toServicePendingIntent
import tiny.lib.log.LogUtils
import tiny.lib.misc.MainThread
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ExPagerAdapter
import tiny.lib.misc.app.ViewBuildersKt
import tiny.lib.misc.events.EventLogger
import tiny.lib.views.viewpager.TitlePageIndicator
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Implements the host and wizard interfaces by returning its own fields from overridden getters,
 * so restore and shred work runs against this activity's state. As an EventLogger listener it also
 * receives the purchase, resume-scan and pause-scan events it subscribes to in onCreate.
 */
@ContentView("R.layout.scan_activity")
class ScanActivity
    : BaseAdsActivity()
    , PurchaseCapable
    , RestoreHost
    , RestoreWizard
    , ShredWizard
    , EventLogger.Listener {

    // The extra keys double as saved-state keys: onSaveInstanceState writes the same names, so
    // onCreate reads either bundle with one code path.
    companion object {

        val TAG = "ScanActivity"

        val EXTRA_VOLUME = "extra_volume"

        val EXTRA_DEEP_SCAN = "extra_deep_scan"
        val EXTRA_SHRED_FILES = "extra_shred_files"
        val EXTRA_GENERIC_SCAN = "extra_generic_scan"
        val EXTRA_FILE_TYPES = "extra_file_types"

        val EVENT_SORT_CHANGED = "EVENT_SORT_CHANGED"

        /**
         * File types are stored as an IntArray of enum ordinals; a null list puts no array, and
         * onCreate then keeps its empty default. A list of two types becomes an array of their two
         * ordinals, which onCreate and setupPages turn back into types with FileType.values()[i],
         * so the enum order must match between writer and reader.
         */
        fun createIntent(
            volume: StorageVolume, deepScan: Boolean, shredFiles: Boolean,
            genericScan: Boolean, fileTypes: List<FileType>?): Intent {

            return ScanActivity::class.java.toIntent()
                .putExtra(EXTRA_VOLUME, volume)
                .putExtra(EXTRA_DEEP_SCAN, deepScan)
                .putExtra(EXTRA_GENERIC_SCAN, genericScan)
                .putExtra(EXTRA_SHRED_FILES, shredFiles)
                .putExtra(EXTRA_FILE_TYPES, fileTypes?.map { it.ordinal }?.toIntArray())
        }
    }

    // Assigned only in onCreate when the volume extra is present; without it the activity finishes
    // before any getter or scan runs.
    private lateinit var volume: StorageVolume
    override fun getVolume(): StorageVolume = volume

    // Assigned in setupPages together with the scan and shred holders, so it must not be read
    // before setupPages has run.
    private lateinit var restoreProgress: ProgressHolder
    override fun getRestoreProgress(): ProgressHolder = restoreProgress

    private var restoring = false
    override fun getRestoring(): Boolean = restoring
    override fun setRestoring(restoring: Boolean) { this.restoring = restoring }

    private lateinit var shredProgress: ProgressHolder
    override fun getShredProgress(): ProgressHolder = shredProgress

    // Reading this before setupPages assigns it throws; onCreate calls setupPages before
    // startScan, so runScan always finds it set.
    private var scanProgress: ProgressHolder by Delegates.notNull()

    private var shredding = false
    override fun getShredding(): Boolean = shredding
    override fun setShredding(shredding: Boolean) { this.shredding = shredding }

    // Reset in restoreFiles before work goes to a background executor and set by abortRestore on
    // the UI thread; the atomic type makes each write visible across those threads.
    private val restoreAborted = AtomicBoolean(false)
    override fun getRestoreAborted(): AtomicBoolean = restoreAborted

    private val shredAborted = AtomicBoolean(false)
    override fun getShredAborted(): AtomicBoolean = shredAborted

    // Single thread, so a scan and its resubmitted retries run one after another in submission
    // order, never at the same time.
    private val scheduler = Executors.newSingleThreadExecutor()
    // Null until runScan opens the volume; callers use safe calls, so pause, resume, close and the
    // shred check do nothing before that.
    private var fileSystem: FileSystem? = null

    private var actionMode: ActionMode? = null
    override fun getActionMode(): ActionMode? = actionMode

    // Renames the generated getter so the property does not clash with the getProgress() override
    // required by the interface.
    @get:JvmName("progressLayout")
    private val progress: GrowingLayout by ViewBuildersKt.createView(this, null)
    override fun getProgress(): GrowingLayout = progress

    private val mainFrame: SmartUpdateFrame by ViewBuildersKt.createView(this, null)

    private val pagerHeader: TitlePageIndicator by ViewBuildersKt.createView(this, null)

    private val pager: ViewPager by ViewBuildersKt.createView(this, null)

    private var pagerAdapter: ExPagerAdapter by Delegates.notNull()
    private val tabs = ArrayList<TabTitle>()

    override fun getContext(): Context = this

    private var defaultEnabled = true

    fun isDefaultEnabled(): Boolean = defaultEnabled

    private var deepScan = false
    private var shredFiles = false
    private var genericScan = false
    private var fileTypes = IntArray(0)

    // Elapsed-realtime stamp of the last back press that showed the exit prompt; starting at 0
    // means the first press prompts.
    private var lastBackPressTime = 0L

    private var purchased = false

    // True from onUserLeaveHint during a scan until the next onResume; runSafe uses it to defer an
    // error dialog instead of showing it.
    var inBackground = false
        private set

    // Holds an error dialog built while in background; onResume shows it, and it stays set until a
    // later runSafe run clears it.
    private var pendingDialog: Dialog? = null

    fun setPendingDialog(dialog: Dialog?) {
        pendingDialog = dialog
    }

    // Set true by runScan on the scheduler thread and cleared by runSafe after each run and by
    // abortScan; runSafe retries only while it is true.
    private var scanning = false

    // Gates every notify call, so the notification is posted only between leaving the activity and
    // the next onResume or abortScan.
    private var notificationShown = false

    // Added once to the builder in startScan; showPausedNotification, showScanningNotification and
    // showResultsAction change this one object's icon, intent and title instead of adding new
    // actions.
    private val notifyAction: NotificationCompat.Action
            by lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Action(AppContextHolder.resourceId("R.drawable.ic_action_av_play"),
                getString(R.string.resume_in_background),
                UndeleteService::class.java.toIntent(UndeleteService.getResumeScanAction()).toServicePendingIntent()
        )
    }

    // A partial lock keeps the CPU running while the screen is off during a scan; it is null if
    // the power service is unavailable, and each use goes through a safe call.
    private val wakeLock: PowerManager.WakeLock? by lazy(LazyThreadSafetyMode.NONE) {
        (getSystemService(Context.POWER_SERVICE) as PowerManager?)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
    }

    private val notificationManager: NotificationManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(Context.NOTIFICATION_SERVICE)!! as NotificationManager
    }

    // SINGLE_TOP brings the running instance forward instead of stacking a second scan screen when
    // the notification is tapped.
    private val notifyIntent: PendingIntent by lazy(LazyThreadSafetyMode.NONE) {
        val intent = ScanActivity::class.java.toIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.toActivityPendingIntent(0, context = this)
    }

    // The channel is ensured first so the builder's channel id refers to a created channel on
    // platforms that need one.
    private val notificationBuilder: NotificationCompat.Builder by lazy(LazyThreadSafetyMode.NONE) {
        NotificationChannels.ensureCreated(this)
        NotificationCompat.Builder(this, "main_notifications")
    }

    /**
     * Runs [block] directly when called on the main thread, otherwise posts it there.
     */
    private inline fun runOnUi(crossinline block: () -> Unit) {
        AppContextHolder.threads
        if (Thread.currentThread() == MainThread.thread()) {
            block()
        } else {
            // A posted block runs later, so a caller on the scheduler thread continues at once
            // without waiting for the UI work.
            MainThread.post(Runnable { block() })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears Picasso's in-memory cache before the new result lists and tabs are built.
        Injekt.get<Picasso>().clearCache()

        // Sets the remembered folder to null as well, once a volume is found, so no earlier folder
        // selection is carried into this scan.
        AppSettings.INSTANCE.setFlag(false)
        progress.setNeighbourView(mainFrame)

        purchased = AppSettings.INSTANCE.isLicensed

        // After recreation the saved bundle wins over the launch extras; both use the same keys.
        val extras = savedInstanceState ?: intent?.extras

        extras?.getParcelable<StorageVolume>(EXTRA_VOLUME)?.also { volume ->
            EventLogger.setSubscribed(this, true, AppSettings.INSTANCE.purchaseAction,
                UndeleteService.getResumeScanAction(), UndeleteService.getPauseScanAction())
            AppSettings.INSTANCE.setRememberedFolder(null)

            this.volume = volume

            // Missing booleans fall back to false for the three flags, and a missing array keeps
            // the empty IntArray.
            deepScan = extras?.getBoolean(EXTRA_DEEP_SCAN, deepScan) ?: deepScan
            fileTypes = extras?.getIntArray(EXTRA_FILE_TYPES) ?: fileTypes
            shredFiles = extras?.getBoolean(EXTRA_SHRED_FILES) ?: shredFiles
            genericScan = extras?.getBoolean(EXTRA_GENERIC_SCAN) ?: genericScan

            // Each block maps ordinals to types, groups them by tab name and logs once per
            // distinct tab name; for example three types of which two share a tab name produce two
            // log calls. Any throwable here is swallowed, so analytics failures cannot stop
            // setupPages and startScan from running.
            try {
                if (deepScan && fileTypes.isNotEmpty()) {
                    fileTypes.asSequence().map { FileType.values()[it] }
                        .groupBy { FileType.FileTypeTabs.getTabName(it.category) }
                        .keys.forEach { category ->
                            AnalyticsLogger.instance.logFileScan(category)
                        }
                }

                if (genericScan && fileTypes.isNotEmpty()) {
                    fileTypes.asSequence().map { FileType.values()[it] }
                        .groupBy { FileType.FileTypeTabs.getTabName(it.category) }
                        .keys.forEach { category ->
                            AnalyticsLogger.instance.logGenericScan(category)
                        }
                }

                if (shredFiles && fileTypes.isNotEmpty()) {
                    fileTypes.asSequence().map { FileType.values()[it] }
                        .groupBy { FileType.FileTypeTabs.getTabName(it.category) }
                        .keys.forEach { category ->
                            AnalyticsLogger.instance.logShredScan(category)
                        }
                }

                // A scan with none of the three flags set counts as a journal scan.
                if (!deepScan && !shredFiles && !genericScan) {
                    AnalyticsLogger.instance.logJournalScan()
                }
            } catch (_: Throwable) {
            }

            // setupPages must come first: it assigns scanProgress and the other holders that
            // runScan reads right away.
            setupPages(this.volume)
            startScan(this.volume)
        } ?: run {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState?.putParcelable(EXTRA_VOLUME, volume)
        outState?.putBoolean(EXTRA_DEEP_SCAN, deepScan)
        outState?.putBoolean(EXTRA_SHRED_FILES, shredFiles)
        outState?.putBoolean(EXTRA_GENERIC_SCAN, genericScan)
        outState?.putIntArray(EXTRA_FILE_TYPES, fileTypes)
    }

    // The unlicensed paused notification sends the resume action to this activity rather than the
    // service, so it arrives here and opens the purchase prompt instead of resuming the scan.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        when (intent?.action) {
            UndeleteService.getResumeScanAction() -> {
                showPurchase(this,
                    titleRes = R.string.title_unlock_features,
                    messageRes = R.string.message_unlock_background,
                    buttonRes = R.string.unlock,
                    allowReward = false)
            }
        }
    }

    // Runs the operation on the given executor and turns an exception into a failed result with a
    // generic message. A failure while still scanning and not finishing resubmits with one fewer
    // retry; with the default 3 that is up to four attempts. Once retries reach 0 an error dialog
    // offers Retry, which resubmits with 0 retries, so each click gives one more attempt, or
    // Close, which aborts the scan. scanning is cleared at the end of every run.
    fun runSafe(scheduler: ExecutorService, retries: Int = 3, run: () -> OperationResult) {
        scheduler.submit(Runnable {
            setPendingDialog(null)

            val result = try {
                run()
            } catch (e: Exception) {
                // During an active scan the exception is not logged here; the failed result goes
                // down the retry path below instead.
                if (!isFinishing && !isDestroyed && !scanning) {
                    logWarning("runSafe", e)
                }
                OperationResult(false, getString(R.string.unknown_error))
            }

            if (!result.success && !isFinishing && !isDestroyed && scanning) {
                if (retries > 0) {
                    // The resubmission queues behind the current task on the single-thread
                    // executor, so it starts only after this task clears scanning; runScan then
                    // sets it true again.
                    runSafe(scheduler, retries - 1, run)
                } else {
                    runOnUi {
                        var error: Exception? = null
                        try {
                            AppContextHolder.dialogs()
                            val builder = Dialogs.Builder()
                            builder.setTitle(R.string.error)
                            builder.setMessage(result.message)
                            builder.setPositiveButton(R.string.retry) {
                                runSafe(scheduler, retries, run)
                            }
                            builder.setNegativeButton(R.string.close) {
                                abortScan()
                            }
                            val dialog = builder.create()
                            // While the user is away a toast reports the error now, and the dialog
                            // waits in pendingDialog until onResume shows it.
                            if (inBackground) {
                                Toast.makeText(this, getString(R.string.error) + ": " + result.message + "!", Toast.LENGTH_LONG).show()
                                setPendingDialog(dialog)
                            } else {
                                dialog.show()
                            }
                        } catch (e: Exception) {
                            error = e
                            LogUtils.e("safeCall", e)
                        }

                        // If the dialog could not be built or shown, the error still reaches the
                        // user as a toast.
                        if (error != null) {
                            Toast.makeText(this, getString(R.string.error) + ": " + result.message + "!", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else {
                setPendingDialog(null)
            }

            scanning = false
        })
    }

    // Fills the builder's fixed parts and adds the single notify action before the scan is queued;
    // nothing is posted yet, since notificationShown is still false.
    private fun startScan(volume: StorageVolume) {
        notificationBuilder.also {
            it.setContentTitle(getString(R.string.scan_paused))
            it.setSmallIcon(AppContextHolder.resourceId("R.drawable.ic_app_notify"))
            it.setOngoing(true)
            it.setContentIntent(notifyIntent)
            it.addAction(notifyAction)
        }

        runSafe(scheduler) { runScan(volume) }
    }

    private fun runScan(volume: StorageVolume): OperationResult {
        try {
            runOnUi {
                progress.addView(scanProgress.view)
                // The 10_000 maximum matches the notification's setProgress maximum, so the same
                // value drives both bars; -1 marks indeterminate progress.
                scanProgress.max = 10_000
                scanProgress.update(-1, R.string.message_initializing, false)
                scanProgress.setMessage(R.string.calculating)
            }

            if (LogUtils.DEBUG)
                logDebug("Performing scan...", null)

            // Acquired before work starts and released in the finally block, so every exit path,
            // including a failed open or an exception, gives up the lock.
            wakeLock?.acquire()
            scanning = true

            if (LogUtils.DEBUG)
                logDebug("Opening file system...", null)

            // A null volume returns a failed result while scanning is true, which makes runSafe
            // retry the open.
            fileSystem = FileSystemScanner.instance.openVolume(volume, genericScan)?.let { FileSystem(it) }

            if (fileSystem == null) {
                return OperationResult(false, "Can't open file system!")
            }
            val fs = fileSystem!!

            if (LogUtils.DEBUG)
                logDebug("Scanning...", null)

            // time of the last notification update
            var stamp = 0L

            FileSystemScanner.instance.mountFuseDevice(fs.service)

            if (LogUtils.DEBUG)
                logDebug("Mounted FS", null)

            val trashers = ArrayList<FsTrasher>()

            if (shredFiles) {
                trashers.add(FsTrasher(fs.service))
            }

            // Returns the scanner's own result; the lambda receives a progress value, with -1
            // meaning indeterminate, and an optional message for every progress step.
            return FileSystemScanner.instance.scan(
                fs.service,
                !deepScan,
                deepScan,
                true,
                fileTypes,
                trashers
            ) { value, msg ->
                // while scanning and processing results - update progress accordingly
                try {
                    // remaining is in milliseconds, with -1 meaning unknown; 125000 ms becomes 125
                    // s and formats as 02:05.
                    val remaining = if (scanProgress.remaining != -1L) {
                        DateUtils.formatElapsedTime(scanProgress.remaining / 1000L)
                    } else {
                        getString(R.string.calculating)
                    }

                    if (msg != null)
                        scanProgress.update(value, msg, true)
                    else
                        scanProgress.update(value, R.string.message_processing, true)

                    // While paused the title says so even if the scanner keeps sending messages.
                    if (fileSystem?.isPaused() == true) {
                        notificationBuilder.setContentTitle(getString(R.string.scan_paused))
                    } else {
                        notificationBuilder.setContentTitle(msg)
                    }

                    // refresh the notification at most once per second
                    val now = SystemClock.elapsedRealtime()
                    // Updates arriving every 200 ms refresh the notification text and bar only
                    // about once per second; stamp starting at 0 lets the first callback refresh.
                    if (now - stamp > 1000L) {
                        notificationBuilder.setContentText(
                            getString(R.string.notify_scan, FileSystemScanner.instance.foundFiles.size, remaining))
                        notificationBuilder.setProgress(10_000, value, (value == -1))

                        if (notificationShown) {
                            // The same id 2 is used everywhere, so each notify replaces one
                            // notification and cancel(2) removes it.
                            notificationManager.notify(2, notificationBuilder.build()!!)
                        }

                        stamp = now
                    }
                } catch (e: Throwable) {
                    logError("onMessage()", e)
                }
            }.also {
                if (LogUtils.DEBUG)
                    logDebug("Completed scan: result: " + it.success, null)
            }
        } finally {
            if (LogUtils.DEBUG)
                logDebug("Releasing locks...", null)

            // Runs on success, on a failed result and on an exception, and swaps the view out on
            // the UI thread, since this method runs on the scheduler.
            runOnUi {
                try {
                    progress.removeView(scanProgress.view)
                } catch (e: Exception) {
                    LogUtils.e("safeCall", e)
                }
            }

            wakeLock?.release()

            // Switches the notification to the completed state and points its action at the
            // results before a final notify; it is posted only if the user is away.
            runOnUi {
                notificationBuilder.setContentTitle(getString(R.string.scan_complete))
                notificationBuilder.setContentText(getString(R.string.notify_scan_no_eta,
                    FileSystemScanner.instance.foundFiles.size))
                showResultsAction()

                if (notificationShown) {
                    notificationManager.notify(2, notificationBuilder.build()!!)
                }
            }

            if (LogUtils.DEBUG)
                logDebug("Completed.", null)
        }
    }

    // Registers the tab, keeps its title count in sync with the category's list, and adds a
    // file-list page for that category. The listener reads the list size on each update and falls
    // back to 0 when the category has no list.
    private fun addTab(category: Int, tab: TabTitle) {
        // update tab with file count
        tabs.add(tab)

        val files = FileSystemScanner.instance.sortedLists.get(category)?.first
        FileSystemScanner.instance.sortedLists.get(category)?.second?.addListener(FileSystemScanner.UpdateListener.create {
            runOnUi { tab.setCount(files?.size() ?: 0); pagerHeader.invalidate() }
        })

        pagerAdapter.addPage(FileListFragment::class.java,
                Bundle().also {
                    it.putInt(FileListFragment.categoryKey, category)
                    it.putBoolean(EXTRA_SHRED_FILES, shredFiles)
                    it.putParcelable(EXTRA_VOLUME, volume)
                }, tab)
    }

    override fun onSupportNavigateUp(): Boolean {
        return if (confirmExit()) {
            finish()
            true
        } else {
            false
        }
    }

    // Sets up the action bar, the pager and its tabs, then inflates the three progress holders.
    // Results and all listeners are cleared before addTab registers new ones, so only this
    // activity's tabs receive count updates.
    private fun setupPages(volume: StorageVolume) {

        supportActionBar?.apply {
            setTitle(R.string.app_name_ab)
            subtitle = volume.label
            setDisplayHomeAsUpEnabled(true)
        }

        pagerAdapter = ExPagerAdapter(this, pager, null)

        pager.adapter = pagerAdapter

        FileSystemScanner.instance.clearResults()

        val manager = FileSystemScanner.instance
        for (i in 0 until manager.sortedLists.size()) {
            manager.sortedLists.valueAt(i).second.clearListeners()
        }

        val color = resources.getColor(R.color.action_bar_color)
        // Groups the chosen types by category. A normal scan shows all seven tabs; a deep scan
        // shows All only with more than one category, plus one tab per chosen category. A deep
        // scan of image and video types gives categories 1 and 4 and so tabs All, Images and
        // Video.
        val fileTypes = fileTypes.map { FileType.values()[it] }.groupBy { it.category }
        fileTypes.keys.also { categories ->
            if (!deepScan || categories.size > 1)
                addTab(0, TabTitle(this, getString(R.string.tab_all), color))

            if (!deepScan || categories.contains(1))
                addTab(1, TabTitle(this, getString(R.string.tab_images), color))

            if (!deepScan || categories.contains(4))
                addTab(4, TabTitle(this, getString(R.string.tab_video), color))

            if (!deepScan || categories.contains(2))
                addTab(2, TabTitle(this, getString(R.string.tab_audio), color))

            if (!deepScan || categories.contains(16))
                addTab(16, TabTitle(this, getString(R.string.tab_archives), color))

            if (!deepScan || categories.contains(8))
                addTab(8, TabTitle(this, getString(R.string.tab_documents), color))

            if (!deepScan || categories.contains(32))
                addTab(32, TabTitle(this, getString(R.string.tab_books), color))

            // With no file types the category count is 0; ViewPager treats a limit below 1 as 1.
            pager.offscreenPageLimit = min(3, categories.size)
        }

        pagerHeader.setViewPager(pager)
        pagerHeader.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}

            // Finishes any active selection mode when switching pages, since the selection belongs
            // to the page it started on.
            override fun onPageSelected(position: Int) {
                // close any active CAB when switching pages
                actionMode?.finish()
            }
        })

        // Inflated against progress only for layout parameters and not attached; runScan and the
        // restore and shred code add and remove these views later.
        scanProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress,
            progress, false))
        restoreProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress,
            progress, false))
        shredProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress,
            progress, false))
    }

    // Returns null while a restore or shred runs, so no selection mode can start then. Otherwise
    // it wraps the callback by delegation, overriding only create and destroy to track actionMode.
    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        if (!restoring && !shredding) {
            return super.startSupportActionMode(object : ActionMode.Callback by callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu?): Boolean {
                    actionMode = mode
                    return callback.onCreateActionMode(mode, menu).also {
                        menu?.findItem(R.id.menu_item_shred)?.apply {
                            // Shred is offered only when this scan was started for shredding and
                            // the opened file system reports support for it.
                            isVisible = (shredFiles && fileSystem?.supportsShredding() == true)
                        }
                    }
                }

                override fun onDestroyActionMode(mode: ActionMode) {
                    actionMode = null
                    callback.onDestroyActionMode(mode)
                }
            })
        }
        return null
    }

    // Unsubscribes first so later events do not reach a destroyed activity, then aborts a running
    // scan and releases a still-held wake lock. Each step has its own try block so one failure
    // does not skip the rest.
    override fun onDestroy() {
        EventLogger.setSubscribed(this, false, UndeleteService.getResumeScanAction(), UndeleteService.getPauseScanAction())
        try {
            if (scanning) {
                abortScan()
            }
            fileSystem?.close()
        } catch (_: Exception) { }

        try {
            fileSystem?.close()
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Exception) { }

        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Exception) { }

        super.onDestroy()
    }

    // Two-step abort: the first call only shows the aborting message and sets the flag; a second
    // call, finding the flag set, also clears restoring and removes the progress view.
    fun abortRestore() {
        if (restoreAborted.get()) {
            restoring = false
            progress.removeView(restoreProgress.view)
        }

        restoreProgress.setMessage(R.string.message_aborting)

        restoreAborted.set(true)
    }

    fun abortShred() {
        if (shredAborted.get()) {
            shredding = false
            progress.removeView(shredProgress.view)
        }

        shredProgress.setMessage(R.string.message_aborting)

        shredAborted.set(true)
    }

    // Does not wait for the scan to stop: it only sets the scanner's abort flag. Clearing scanning
    // first keeps runSafe from retrying or showing an error dialog for the aborted run.
    fun abortScan() {
        scanProgress.setMessage(R.string.message_aborting)

        notificationShown = false

        scanning = false
        notificationManager.cancel(2)

        // set abort flag
        FileSystemScanner.instance.abort()
    }

    /**
     * Returns true if the activity can be closed
     */
    fun confirmExit(): Boolean {
        // Checked in priority order: action mode, restore, scan, then shred. Each case closes the
        // mode or shows an abort dialog and returns false; only with none active does it return
        // true.
        if (actionMode != null) {
            actionMode?.finish()
        } else if (restoring) {
            AppContextHolder.dialogs()
            Dialogs.Builder().also { builder ->
                builder.setTitle(R.string.confirmAbort)
                builder.setMessage(R.string.abortRestore)
                builder.setPositiveButton(R.string.abort) {
                    abortRestore()
                }
                builder.setCancelButton(R.string.no)
            }.create().show()
        } else if (scanning) {
            AppContextHolder.dialogs()
            Dialogs.Builder().also { builder ->
                builder.setTitle(R.string.confirmAbort)
                builder.setMessage(R.string.abortScan)
                builder.setPositiveButton(R.string.abort) {
                    abortScan()
                }
                builder.setCancelButton(R.string.no)
            }.create().show()
        } else if (shredding) {
            AppContextHolder.dialogs()
            Dialogs.Builder().also { builder ->
                builder.setTitle(R.string.confirmAbort)
                builder.setMessage(R.string.abortShred)
                builder.setPositiveButton(R.string.abort) {
                    abortShred()
                }
                builder.setCancelButton(R.string.no)
            }.create().show()
        } else {
            return true
        }

        return false
    }

    override fun onBackPressed() {
        if (confirmExit()) {
            // Two presses within 3000 ms are needed to leave: a press at 10 s shows the prompt,
            // and a press at 12 s exits, while one at 14 s would prompt again.
            if (SystemClock.elapsedRealtime() - lastBackPressTime > 3000) {
                lastBackPressTime = SystemClock.elapsedRealtime()
                Toast.makeText(this, R.string.back_prompt, Toast.LENGTH_SHORT).show()
            } else {
                // Releasing the scanner, closing the file system and clearing results run on a
                // shared background executor, so leaving does not wait for them; any failure there
                // is ignored.
                AppContextHolder.threads.executor().submit(Runnable {
                    try {
                        FileSystemScanner.instance.release()
                        fileSystem?.close()
                        FileSystemScanner.instance.clearResults()
                    } catch (e: Exception) {
                        // ignore
                    }
                })
                super.onBackPressed()
            }
        }
    }

    // Only acts during a scan. A licensed scan keeps running with a pause action; otherwise
    // progress and the file system are paused and the paused notification is shown.
    override fun onUserLeaveHint() {
        if (scanning) {
            inBackground = true
            notificationShown = true

            if (purchased) {
                showScanningNotification()
            } else {
                scanProgress.pause()
                showPausedNotification()
                fileSystem?.pause()
            }
        }
        super.onUserLeaveHint()
    }

    override fun onResume() {
        super.onResume()
        inBackground = false
        // Shows a dialog deferred by runSafe while the user was away.
        pendingDialog?.show()

        notificationShown = false
        notificationManager.cancel(2)

        try {
            // Resumes a scan paused by onUserLeaveHint or a pause event once the user is back.
            if (fileSystem?.isPaused() == true) {
                scanProgress.resume()
                fileSystem?.resume()
            }
        } catch (e: Exception) {
           logError("Error", e)
        }
    }

    // The resume action goes to the service when licensed, or else to this activity with the
    // resume action, where onNewIntent shows the purchase prompt.
    private fun showPausedNotification() {
        notifyAction.apply {
            icon = AppContextHolder.resourceId("R.drawable.ic_action_av_play")
            actionIntent = if (AppSettings.INSTANCE.isLicensed) {
                UndeleteService::class.java.toIntent(UndeleteService.getResumeScanAction()).toServicePendingIntent()
            } else {
                ScanActivity::class.java.toIntent(UndeleteService.getResumeScanAction())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .toActivityPendingIntent(context = this@ScanActivity)
            }
            title = getString(R.string.resume_in_background)
        }
        notificationBuilder.setContentTitle(getString(R.string.scan_paused))

        if (notificationShown) {
            notificationManager.notify(2, notificationBuilder.build()!!)
        }
    }

    // Gives the action a pause intent to the service, which comes back as a pause event handled in
    // onEvent.
    private fun showScanningNotification() {
        notifyAction.apply {
            icon = AppContextHolder.resourceId("R.drawable.ic_action_av_pause")
            actionIntent = UndeleteService::class.java.toIntent(UndeleteService.getPauseScanAction()).toServicePendingIntent()
            title = getString(R.string.pause_scan)
        }
        notificationBuilder.setContentTitle(getString(R.string.message_scanning_for_files))

        if (notificationShown) {
            notificationManager.notify(2, notificationBuilder.build()!!)
        }
    }

    // Only changes the action so it reopens this activity; the caller posts the notification.
    private fun showResultsAction() {
        notifyAction.apply {
            this.icon = 0
            this.actionIntent = notifyIntent
            this.title = getString(R.string.show_results)
        }
    }

    @Throws(RemoteException::class)
    override fun onEvent(event: String, args: Array<Any>?) {
        super.onEvent(event, args)

        // Resume acts only when the file system exists and is paused, and pause only when it
        // exists and is running. A resume that reaches this activity as an event also sets
        // purchased, so a later onUserLeaveHint keeps the scan running.
        when (event) {
            AppSettings.INSTANCE.purchaseAction -> {
                invalidateOptionsMenu()
                // Re-reads the licence and invalidates the menu so onPrepareOptionsMenu hides the
                // purchase item.
                purchased = AppSettings.INSTANCE.isLicensed
            }
            UndeleteService.getResumeScanAction() -> {
                if (fileSystem?.isPaused() != true) {
                    return
                }
                fileSystem?.resume()
                showScanningNotification()
                scanProgress.resume()
                purchased = true
            }
            UndeleteService.getPauseScanAction() -> {
                if (fileSystem?.isPaused() != false) {
                    return
                }
                fileSystem?.pause()
                showPausedNotification()
                scanProgress.pause()
            }
        }
    }

    // Asks for a destination using the first file only; the chosen path is resolved by the scanner
    // and the whole list is restored there.
    override fun restoreFiles(files: List<FileObject>?) {
        runOnUi {
            restoreFile(this, files?.firstOrNull(), volume) {
                actionMode?.finish()
                restoreFiles(File(FileSystemScanner.instance.resolvePath(it)), files)
            }
        }
    }

    fun restoreFiles(outPath: File, files: List<FileObject>?) {
        // The flag is reset before work is queued so an abort from an earlier restore does not
        // stop this one at once.
        restoreAborted.set(false)
        restoring = true

        AppContextHolder.threads.execute {
            restoreAndScan(this, outPath, files)
        }
    }

    // The directory path travels in the button's token bundle, and the View button opens a file
    // list at that path.
    fun showRestoreResult(success: Boolean, dir: File) {
        val path = dir.absolutePath!!
        runOnUi {
            if (success) {
                SuperActivityToast.create(context, 2)
                    .setOnButtonClickListener("", Bundle().also {
                        it.putString("dir", path)
                    }, SuperActivityToast.OnButtonClickListener { _, token ->
                        context.startActivity(FSListActivity.createIntent((token as Bundle).getString("dir")))
                    })
                    .setButtonText(getString(R.string.view))
                    .setText(context.getString(R.string.toast_text_restore_success_multiple))
                    .setDuration(3500)
                    .setFrame(2)
                    .show()
            } else {
                SuperActivityToast.create(context, 1)
                    .setText(context.getString(R.string.toast_text_restore_error_multiple))
                    .setDuration(3500)
                    .setFrame(2)
                    .show()
            }
        }
    }

    private fun showSortDialog() {
        AppContextHolder.dialogs()
        val builder = Dialogs.ChoiceBuilder()
        builder.setTitle(R.string.title_sort)
        builder.setItems(R.string.sort_item_by_scan, R.string.sort_item_by_size,
            R.string.sort_item_by_type)
        builder.setCheckedItem(AppSettings.INSTANCE.sortMode)
        // The listener's flag selects descending or ascending order; the checked item becomes the
        // sort mode before the lists are re-sorted.
        builder.setButtons(R.string.descending, R.string.ascending, listener = { _, descending ->
            AppSettings.INSTANCE.setSortOrder(if (descending) AppSettings.INSTANCE.descOrder else AppSettings.INSTANCE.ascOrder)
            AppSettings.INSTANCE.setSortMode(builder.getCheckedItem())
            FileSystemScanner.instance.refreshSortedLists()
        })
        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scan_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hidden once licensed; onEvent invalidates the menu after a purchase so this runs again.
        menu?.findItem(R.id.menu_item_purchase)?.apply {
            isVisible = !AppSettings.INSTANCE.isLicensed
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item : MenuItem): Boolean {
        when (item?.itemId) {
            R.id.menu_item_purchase -> {
                AppSettings.INSTANCE.purchaseProduct(R.string.managedItemFull)
            }
            R.id.menu_item_sort -> {
                showSortDialog()
            }
            R.id.menu_item_tips -> {
                AppContextHolder.dialogs()
                Dialogs.Builder().also { adb ->
                    adb.setCancelable(true)
                    adb.setTitle(R.string.helpScanInterfaceTitle)
                    adb.setMessage(R.string.helpScanInterfaceScreen)
                    adb.setNeutralButton(R.string.close)
                }.create().apply {
                    setCanceledOnTouchOutside(true)
                }.show()
            }
            R.id.menu_item_filters ->
                run {
                    // Removes any open filters dialog before showing a new one, and adds the
                    // transaction to the back stack so Back closes it.
                    supportFragmentManager?.apply {
                        val ft = beginTransaction() ?: return@run
                        val prev = findFragmentByTag(FiltersFragment.TAG)
                        if (prev != null) {
                            ft.remove(prev)
                        }
                        ft.addToBackStack(null)
                        FiltersFragment().apply {
                            arguments = Bundle().also {
                                it.putBoolean(EXTRA_SHRED_FILES, shredFiles)
                                it.putBoolean(EXTRA_GENERIC_SCAN, genericScan)
                            }
                        }.show(ft, FiltersFragment.TAG)
                    }
                }
            R.id.menu_item_about -> startActivity(AboutActivity::class.java.toIntent())
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Wraps an iterator with a one-item pushback slot: a pushed item is returned by the next call
    // to next before the wrapped iterator continues. Pushing twice without a next in between keeps
    // only the last item, and pushing null leaves the slot empty.
    class PushbackIterator<T>(wrapped: Iterator<T>) : Iterator<T> {
        private val wrapped = wrapped
        private var pushed: T? = null
        override fun hasNext() = pushed != null || wrapped.hasNext()

        override fun next(): T {
            val v = pushed
            if (v != null) {
                pushed = null
                return v
            }
            return wrapped.next()
        }

        fun pushBack(item: T): PushbackIterator<T> {
            this.pushed = item
            return this
        }
    }
}
