package fennevio.apps.undelete.ui

import android.media.MediaScannerConnection
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.GenericFileObject
import fennevio.apps.undelete.util.AnalyticsLogger
import fennevio.apps.undelete.util.FileSystemScanner
import tiny.lib.kt.util.TinyLog
import tiny.lib.kt.util.android.AppContextHolder
import tiny.lib.misc.AppContext
import java.io.File

@Suppress("DEPRECATION")
internal class RestoreTask(private val activity: ScanActivity, private val files: List<FileObject?>?, private val folder: File) : () -> Unit {

    fun restoreFiles() {
        // A null list only clears the busy flag; no progress view is shown.
        if (files == null) {
            activity.isBusy = false
            return
        }

        AppContextHolder.ensureInitialized()
        if (Thread.currentThread() == AppContext.getMainThread()) {
            activity.pagerContainer.addView(activity.progressHolder.view)
            activity.progressHolder.setProgress(-1, R.string.message_initializing, activity.getString(R.string.restore_files_progress, 1, files.size))
            activity.progressHolder.status = R.string.message_initializing
        } else {
            AppContext.post {
                activity.pagerContainer.addView(activity.progressHolder.view)
                activity.progressHolder.setProgress(-1, R.string.message_initializing, activity.getString(R.string.restore_files_progress, 1, files.size))
                activity.progressHolder.status = R.string.message_initializing
            }
        }

        try {
            // Any folders missing from the path are created before the first file is saved.
            folder.mkdirs()

            val scannedFiles = mutableListOf<String>()
            AnalyticsLogger.logFileRestoreCount(files.size, files.firstOrNull()?.type?.name ?: "unknown",
                    FileType.Tabs.getTabName(files.firstOrNull()?.type?.category
                            ?: 0), if (files.firstOrNull() is GenericFileObject) "no" else "yes")
            files.forEachIndexed { i, f ->
                f?.let {
                    AppContextHolder.ensureInitialized()
                    if (Thread.currentThread() == AppContext.getMainThread())
                        activity.progressHolder.message = activity.getString(R.string.restore_files_progress, i + 1, files.size)
                    else
                        AppContext.post {
                            activity.progressHolder.message = activity.getString(R.string.restore_files_progress, i + 1, files.size)
                        }

                    val dest = File(folder, it.fileName)
                    // Destination paths are collected so the media scanner indexes all restored
                    // files in one call.
                    scannedFiles.add(dest.absolutePath ?: "")
                    FileSystemScanner.AppServices.getInstance().saveFile2(it, dest, activity.abortFlag, activity.progressHolder, false)
                }

                if (activity.abortFlag.get())
                    return@forEachIndexed
            }

            MediaScannerConnection.scanFile(activity, scannedFiles.toTypedArray(), null, RestoreScanCompletedListener)


        } catch (e: Exception) {
            TinyLog.logThrowable(activity, "Restore", e)
            AppContextHolder.ensureInitialized()
            if (Thread.currentThread() == AppContext.getMainThread())
                activity.showRestoreToast(false, folder)
            else
                AppContext.post(RestoreErrorRunnable(this))
        } finally {
            // The flag is read before the reset below, so an aborted run shows no success toast.
            val abort = activity.abortFlag.get()
            AppContextHolder.ensureInitialized()
            if (Thread.currentThread() == AppContext.getMainThread()) {
                activity.pagerContainer.removeView(activity.progressHolder.view)
                if (!abort)
                    activity.showRestoreToast(true, folder)
            } else AppContext.post {
                activity.pagerContainer.removeView(activity.progressHolder.view)
                if (!abort)
                    activity.showRestoreToast(true, folder)
            }

            // Clears abort and busy state so the next restore can start.
            activity.abortFlag.set(false)
            activity.isBusy = false
            activity.onRestoreFinished(activity)
        }
        activity.isBusy = false
    }

    override fun invoke() {
        restoreFiles()
    }
}
