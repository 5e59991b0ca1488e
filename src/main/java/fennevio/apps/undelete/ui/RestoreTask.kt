/*
 * Restores the chosen files into a folder. The activity's progress view is shown, and each
 * non-null entry is saved through FileSystemScanner.saveFile as folder plus its fileName.
 * Afterwards the saved paths go to the media scanner. The finally block removes the progress view,
 * shows success unless the run was aborted or failed, then resets the abort flag and the restoring
 * state. UI work runs inline when the caller is on the main thread and is posted there otherwise.
 * Invoking the object runs restoreFiles.
 */
package fennevio.apps.undelete.ui

import android.media.MediaScannerConnection
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.GenericFileObject
import fennevio.apps.undelete.util.AnalyticsLogger
import fennevio.apps.undelete.util.FileSystemScanner
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.logError
import tiny.lib.misc.MainThread
import java.io.File
import java.io.IOException

@Suppress("DEPRECATION")
internal class RestoreTask(private val activity: ScanActivity, private val files: List<FileObject?>?, private val folder: File) : () -> Unit {

    fun restoreFiles() {
        // A null list ends the restore without showing progress or a result.
        if (files == null) {
            activity.setRestoring(false)
            return
        }

        AppContextHolder.ensureInitialized()
        if (Thread.currentThread() == MainThread.thread()) {
            activity.getProgress().addView(activity.getRestoreProgress().view)
            activity.getRestoreProgress().update(-1, R.string.message_initializing, false)
            activity.getRestoreProgress().message = activity.getString(R.string.restore_files_progress, 1, files.size)
        } else {
            MainThread.post {
                activity.getProgress().addView(activity.getRestoreProgress().view)
                activity.getRestoreProgress().update(-1, R.string.message_initializing, false)
                activity.getRestoreProgress().message = activity.getString(R.string.restore_files_progress, 1, files.size)
            }
        }

        var failed = false
        try {
            folder.mkdirs()

            val scannedFiles = mutableListOf<String>()
            // Analytics describe the whole batch by its first entry: its type name, its category
            // tab (0 when the entry is null), and "yes" unless it is a GenericFileObject.
            AnalyticsLogger.instance.logFileRestoreCount(files.size, files.firstOrNull()?.type?.name ?: "unknown",
                    FileType.FileTypeTabs.getTabName(files.firstOrNull()?.type?.category
                            ?: 0), if (files.firstOrNull() is GenericFileObject) "no" else "yes")
            for ((i, f) in files.withIndex()) {
                // Null entries are skipped but still advance the index, so the third entry shows
                // as 3 of files.size even if an earlier entry was null.
                f?.let {
                    AppContextHolder.ensureInitialized()
                    if (Thread.currentThread() == MainThread.thread())
                        activity.getRestoreProgress().message = activity.getString(R.string.restore_files_progress, i + 1, files.size)
                    else
                        MainThread.post {
                            activity.getRestoreProgress().message = activity.getString(R.string.restore_files_progress, i + 1, files.size)
                        }

                    val dest = File(folder, it.fileName)
                    // The path is recorded before saving; if a save fails, the exception skips the
                    // media scan for every file.
                    scannedFiles.add(dest.absolutePath ?: "")
                    // A false result from saveFile ends the whole batch through the catch block,
                    // and later files are not attempted.
                    if (!FileSystemScanner.instance.saveFile(it, dest, activity.getRestoreAborted(), activity.getRestoreProgress(), false))
                        throw IOException("Can't restore ${it.fileName}")
                }

                // The abort flag is checked after every entry, null ones included.
                if (activity.getRestoreAborted().get())
                    break
            }

            MediaScannerConnection.scanFile(activity, scannedFiles.toTypedArray(), null) { _, _ -> }


        } catch (e: Exception) {
            // Setting failed stops the finally block from also showing a success result.
            failed = true
            activity.logError("Restore", e)
            AppContextHolder.ensureInitialized()
            if (Thread.currentThread() == MainThread.thread())
                activity.showRestoreResult(false, folder)
            else
                MainThread.post { activity.showRestoreResult(false, folder) }
        } finally {
            // The abort flag is read before the reset below, so an aborted run shows no success
            // result.
            val abort = activity.getRestoreAborted().get()
            AppContextHolder.ensureInitialized()
            if (Thread.currentThread() == MainThread.thread()) {
                activity.getProgress().removeView(activity.getRestoreProgress().view)
                if (!abort && !failed)
                    activity.showRestoreResult(true, folder)
            } else MainThread.post {
                activity.getProgress().removeView(activity.getRestoreProgress().view)
                if (!abort && !failed)
                    activity.showRestoreResult(true, folder)
            }

            // Clearing the flag lets the next restore start without being aborted.
            activity.getRestoreAborted().set(false)
            activity.setRestoring(false)
            activity.showReviewDialog(activity)
        }
        activity.setRestoring(false)
    }

    override fun invoke() {
        restoreFiles()
    }
}
