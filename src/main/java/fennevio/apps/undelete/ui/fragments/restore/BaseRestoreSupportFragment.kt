/*
 * Skeleton of a deleted-row restore screen: subclasses name the database and supply how to open,
 * query and parse it, and this class runs the scan. startScanFor runs a task under a progress
 * dialog that clears knownCells, loads the live rows into it, then streams the database file
 * through DeletedRecordScanner, handing each carved row not already known to onCellFound. The file
 * is read directly or, with EXTRA_USE_ROOT, through StorageServiceClient, and onScanFinished runs
 * last either way, even after a failure. knownCells is shared between the scan task and subclass
 * calls to tryAddCell, so every access locks it.
 */
package fennevio.apps.undelete.ui.fragments.restore

import android.app.ProgressDialog
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.RemoteException
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneNumberUtils
import android.widget.Toast
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.io.MediaDataSourceStream
import fennevio.apps.undelete.storage.io.RandomAccessStream
import fennevio.apps.undelete.storage.io.SeekableInputStream
import fennevio.apps.undelete.storage.sqlite.DeletedRecordScanner
import fennevio.apps.undelete.storage.sqlite.ValueSource
import fennevio.apps.undelete.storage.sqlite.tables.MessageTable
import fennevio.apps.undelete.storage.svc.aidl.MediaDataSourcesKt
import fennevio.apps.undelete.storage.svc.aidl.QueryService
import fennevio.apps.undelete.storage.svc.aidl.DatabaseCursor
import fennevio.apps.undelete.storage.svc.aidl.StorageServiceClient
import fennevio.apps.undelete.ui.base.JobFragment
import fennevio.apps.undelete.util.AppEvents
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.kt.ext.logError
import tiny.lib.kt.util.runOnUi
import tiny.lib.misc.annotations.ContentView
import tiny.lib.phone.contacts.PhoneBookUtils
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.TreeSet

/**
 * A restore screen: reads the rows an app's database holds now, carves the deleted rows out of the
 * database file and hands each one that is not among them to [onCellFound]. The database is read
 * directly, or through the storage service when the screen runs with root (EXTRA_USE_ROOT).
 */
@ContentView("R.layout.restore_fragment")
abstract class BaseRestoreSupportFragment : JobFragment() {

    /** The file types of the database. */
    protected abstract val fileTypes: Array<FileType>

    /** The database's file name in the app's databases folder. */
    protected abstract val databaseName: String

    /** Orders the rows; two rows it finds equal are the same row. */
    protected abstract val cellComparator: Comparator<ValueSource>

    /**
     * Gives the MessageTable the carver scans with on the direct path.
     */
    protected abstract fun openStorageDb(file: File): MessageTable

    /**
     * The same for the service path; a null return ends that scan after the live rows are loaded,
     * without carving.
     */
    @Throws(RemoteException::class)
    protected abstract fun openDbFor(db: QueryService): MessageTable?

    protected abstract fun queryCursor(db: SQLiteDatabase): Cursor?

    @Throws(RemoteException::class)
    protected abstract fun queryCursor(db: QueryService): DatabaseCursor?

    protected abstract fun parseCells(cursor: Cursor): List<ValueSource>

    @Throws(RemoteException::class)
    protected abstract fun listCellsFrom(cursor: DatabaseCursor): List<ValueSource>

    /** A deleted row that is not in the live table; called off the main thread. */
    abstract fun onCellFound(cell: ValueSource)

    /** The scan ended; called off the main thread. */
    abstract fun onScanFinished()

    /** The rows known so far: the live ones, then each one found. */
    private val knownCells by lazy { TreeSet(cellComparator) }

    /**
     * Null when the fragment is detached or its activity is not an AppCompatActivity.
     */
    val hostActivity: AppCompatActivity?
        get() = activity as? AppCompatActivity

    /** Adds the row to the known ones; false when an equal row is known already. */
    protected fun tryAddCell(cell: ValueSource): Boolean = synchronized(knownCells) { knownCells.add(cell) }

    /** The database file in the data folder of the app (EXTRA_PACKAGE_INFO). */
    open fun getDataDbFile(databaseName: String, bundle: Bundle?): File {
        // The fragment's arguments win over the passed bundle; with neither, or no package info,
        // the data folder falls back to an empty name.
        val info = (arguments ?: bundle)?.getParcelable<PackageInfo>(AppEvents.EXTRA_PACKAGE_INFO)
        return File(File(info?.applicationInfo?.dataDir ?: "", "databases"), databaseName)
    }

    /** The app's name; without a package [fallback], or the database name. */
    fun getAppName(fallback: String?): String {
        val info = arguments?.getParcelable<PackageInfo>(AppEvents.EXTRA_PACKAGE_INFO)
        // Falls back from the package manager's label to fallback, then to databaseName; only
        // arguments are read here, never a saved bundle.
        return info?.applicationInfo?.loadLabel(AppContextHolder.packageManager)?.toString() ?: fallback ?: databaseName
    }

    /** The contact's name for the number, or else the number formatted. */
    fun formatPhoneNumber(number: String): String = getPhoneNumberDisplayName(number) ?: formatPhoneNumberLocale(number)

    /** The number formatted for the user's country. */
    fun formatPhoneNumberLocale(number: String): String = PhoneNumberUtils.formatNumber(number, Locale.getDefault().country) ?: number

    /** The name of the contact with this number, or null. */
    fun getPhoneNumberDisplayName(number: String): String? = PhoneBookUtils.getContactNameByNumber(number)

    /** False keeps the screen open on Back. */
    open fun onBackPressed(): Boolean = true

    override fun canGoBack(): Boolean = onBackPressed()

    /**
     * Reads the live rows and scans the database file for deleted ones, off the main thread under
     * a progress dialog. A missing database ends the scan with a message and an empty list.
     */
    fun startScanFor(bundle: Bundle?) {
        // Arguments again win over the bundle; with neither, the direct file path is used.
        val useRoot = (arguments ?: bundle)?.getBoolean(AppEvents.EXTRA_USE_ROOT) ?: false
        val builder = Dialogs.ProgressBuilder()
        builder.setTitle(R.string.working)
        builder.setMessage(R.string.restore_scanning)
        builder.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        builder.setCancelable(false)
        builder.setTask {
            try {
                // Cleared first so a repeated scan on the same fragment reports rows again instead
                // of treating them as already known.
                synchronized(knownCells) { knownCells.clear() }
                val file = getDataDbFile(databaseName, bundle)
                if (useRoot) scanWithService(file, this) else scanFile(file, this)
            } catch (e: Exception) {
                logError("Scan failed", e)
                say(R.string.message_restore_scan_failed)
            } finally {
                // Runs after success, a missing database and a failure alike, so subclasses can
                // always close out their lists.
                onScanFinished()
            }
        }
        Dialogs.ProgressDialog(builder).show()
    }

    private fun scanFile(file: File, progress: Dialogs.ProgressBuilder.Progress) {
        if (!file.exists()) {
            say(R.string.message_restore_no_database)
            return
        }
        // The table is built before the live rows are read, and the database is opened read-only
        // for the live query over the file about to be carved.
        val table = openStorageDb(file)
        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            queryCursor(db)?.use { addKnownCells(parseCells(it)) }
        }
        // Carving reads the raw file bytes through a seekable stream of their own, apart from the
        // SQLite connection closed above.
        RandomAccessStream(RandomAccessFile(file, "r")).use { scanDeleted(it, table, progress) }
    }

    private fun scanWithService(file: File, progress: Dialogs.ProgressBuilder.Progress) {
        val client = StorageServiceClient.instance
        val path = file.absolutePath
        // The existence check goes through the service as well, since this path is taken with
        // root.
        if (!client.getFileInfo(path).exists()) {
            say(R.string.message_restore_no_database)
            return
        }
        // The remote database is open only while the live rows are read and the table is built;
        // the finally closes it even when either throws, and a null table ends the scan there.
        val db = client.openDatabase(path)
        val table = try {
            val info = queryCursor(db)
            if (info != null) {
                try {
                    addKnownCells(listCellsFrom(info))
                } finally {
                    info.close()
                }
            }
            openDbFor(db)
        } finally {
            db.close()
        } ?: return
        // The carver reads the file through a data source the service opens, wrapped as a seekable
        // stream of the size it reports.
        val source = MediaDataSourcesKt.toMediaDataSource(client.openParcelDataSource(path))
        MediaDataSourceStream(source, source.size).use { scanDeleted(it, table, progress) }
    }

    private fun addKnownCells(cells: List<ValueSource>) {
        synchronized(knownCells) { knownCells.addAll(cells) }
    }

    /** Lists each carved row that is new; stops when the screen is gone. */
    private fun scanDeleted(stream: SeekableInputStream, table: MessageTable, progress: Dialogs.ProgressBuilder.Progress) {
        // A 0–100 scale, to match the percent the page filter receives.
        progress.setMax(100)
        DeletedRecordScanner.INSTANCE.scanDeletedRecords(stream, table) {
            it.setPageFilter { percent ->
                progress.setProgress(percent)
                isAdded
            }
            // tryAddCell checks against both the live rows and earlier finds, so a row carved
            // twice is reported once.
            it.setRecordFilter { cell ->
                if (tryAddCell(cell)) onCellFound(cell)
                isAdded
            }
        }
    }

    private fun say(message: Int) {
        // Posted through runOnUi because say is called from the scan task; the message string
        // takes databaseName as its argument.
        runOnUi { Toast.makeText(AppContextHolder.context, AppContextHolder.context.getString(message, databaseName), Toast.LENGTH_LONG).show() }
    }
}
