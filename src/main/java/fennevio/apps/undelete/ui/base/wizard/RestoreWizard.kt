/*
 * Copies recovered files to a local folder, or uploads them to Google Drive or Dropbox, while
 * reporting progress in a shared progress view and then showing a result toast and a one-time
 * review prompt. The interface's default methods work on state inherited from RestoreWizardHost:
 * the restoreAborted flag, the restoring flag, the progress container, restoreProgress, volume and
 * actionMode. A local restore runs on a background thread, copies files one by one and then hands
 * the written paths to the media scanner. Cloud uploads walk a pushback iterator one file at a
 * time, and each finished upload starts the next. An error dialog lets the user retry the same
 * file, skip it or abort, and all UI work goes through runOnUi.
 */
package fennevio.apps.undelete.ui.base.wizard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.GenericFileObject
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.FSListActivity
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.widgets.ClickableRatingBar
import fennevio.apps.undelete.util.AnalyticsLogger
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.syncDrive
import fennevio.apps.undelete.util.SyncStreamKt
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.kt.ext.logError
import tiny.lib.misc.MainThread
import tiny.lib.sync.DropboxCore
import tiny.lib.sync.GDrive
import java.io.File
import java.io.IOException

// Runs the block on the main thread, posting it there when called from another thread.
private inline fun runOnUi(crossinline block: () -> Unit) {
    AppContextHolder.threads
    // When the caller is already on the main thread, the block runs at once. Otherwise it is
    // posted and runs later.
    if (Thread.currentThread() == MainThread.thread()) {
        block()
    } else {
        MainThread.post(Runnable { block() })
    }
}

interface RestoreWizard : RestoreWizardHost {

    /**
     * Shows the dialog only if both the remote config flag and the settings flag are on. The
     * settings flag is cleared before the dialog is posted, so later calls return early.
     */
    fun showReviewDialog(context: Context) {
        if (!FirebaseRemoteConfig.getInstance().getBoolean("show_review_dialog_after_restore"))
            return

        if (!AppSettings.INSTANCE.showReviewDialog) return
        AppSettings.INSTANCE.setShowReviewDialog(false)

        // Always posts, even from the main thread, so the dialog is built and shown after the
        // current work finishes.
        MainThread.post(Runnable {
            val rateDialog = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_rate_app, null, false)
            val dialog =
                    Dialogs.create("", rateDialog, Dialogs.OnClickListener { _, _, _ -> }, R.string.button_not_now)
            // Not cancelable, so the dialog closes only through its button or a successful store
            // launch.
            dialog.setCancelable(false)

            val review = rateDialog
                    .findViewById<ClickableRatingBar>(R.id.review_set_rating)!!
            // Tapping the rating bar opens the store page for this package. The dialog is
            // dismissed only if startActivity does not throw, but the rating is logged either way.
            review.setOnClick {
                try {
                    context.startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.packageName)
                            )
                    )
                    dialog.dismiss()
                } catch (ignore: Exception) {
                }

                AnalyticsLogger.instance.logUserReview(review.rating)
            }

            dialog.show()
        })
    }

    /**
     * Chooses between two toasts: on success, one with a View button that opens the restore
     * folder, and on failure, a plain error toast. Both last 3500 ms.
     */
    fun showRestoreResult(
        context: Context,
        success: Boolean,
        dir: File
    ) {
        // The path is resolved here, on the caller's thread, before the UI block captures it.
        val path = dir.absolutePath!!

        runOnUi {
            val card = when {
                success -> {
                    val bundle = Bundle()
                    bundle.putString("dir", path)
                    // The folder path travels in the button's Bundle token and is read back in the
                    // click listener, so the listener needs no reference to dir.
                    SuperActivityToast.create(context, 2)
                            .setOnButtonClickListener("brs-sv-1", bundle,
                                    SuperActivityToast.OnButtonClickListener { _, token ->
                                        context.startActivity(
                                                FSListActivity.createIntent((token as Bundle).getString("dir"))
                                        )
                                    })
                            .setButtonText(context.getString(R.string.view))
                            .setText(context.getString(R.string.toast_text_restore_success_multiple))
                }

                else -> {
                    SuperActivityToast.create(context, 1)
                            .setText(context.getString(R.string.toast_text_restore_error_multiple))
                }
            }

            card.setDuration(3500).setFrame(2).show()
        }
    }

    /**
     * Uploads files one after another. When the iterator runs out, end gets true unless
     * restoreAborted was set. For three files, the chain runs upload, onFile, recurse, three
     * times, and then hasNext is false and end(true) fires.
     */
    fun uploadToDrive(
        files: ScanActivity.PushbackIterator<FileObject>,
        folderId: String,
        start: (FileObject) -> Unit,
        end: (Boolean) -> Unit
    ) {
        if (!files.hasNext()) {
            end.invoke(!restoreAborted.get())
            return
        }

        // The abort flag is checked only between files, so an upload already under way is not cut
        // off here.
        if (restoreAborted.get()) {
            end.invoke(false)
            return
        }

        val file = files.next()
        val uploader = GDrive.get()
        uploader.syncDrive(file.fileName, folderId) {
            setInputStreamProvider {
                file.openStream()
            }

            setOnStart {
                start(file)
            }

            // This callback continues the chain with whatever is left in the iterator.
            setOnFile {
                uploadToDrive(files, folderId, start, end)
            }

            // The handler registered here gets an error value and opens a dialog built from
            // GDrive.errorText of that value.
            setOnProgress {
                AppContextHolder.currentActivity()
                Dialogs.Builder().apply {
                    setTitle(R.string.error)
                    setMessage(GDrive.errorText(it))
                    setPositiveButton(R.string.retry) {
                        // pushBack puts the failed file back, so the next call to next() returns
                        // it again and the retry uploads the same file.
                        uploadToDrive(files.pushBack(file), folderId, start, end)
                    }
                    setNegativeButton(R.string.abort) {
                        end.invoke(false)
                    }
                    setNeutralButton(R.string.skip) {
                        // Skipping calls again without pushing back, so the failed file is dropped
                        // and the next one is uploaded.
                        uploadToDrive(files, folderId, start, end)
                    }
                }.create().show()
            }
        }

    }

    /**
     * Works on a copy of the list and returns at once when files is null. It counts progress per
     * distinct file and, when done, tears down the progress view, clears restoring and offers the
     * review prompt.
     */
    fun uploadFilesToDropbox(files: List<FileObject>?, path: String, progressHolder: ProgressHolder) {
        val f = files?.toList()
        val iter = f?.iterator() ?: return
        f ?: return

        var outFilesCount = 0

        var fileLast: FileObject? = null

        uploadToDropbox(ScanActivity.PushbackIterator(iter), path,         { file ->
            runOnUi {
                // The maximum is set again each time an upload starts, because this variant has no
                // setup step before the chain begins.
                progressHolder.max = f.size
                progressHolder.update(
                        outFilesCount, AppContextHolder.getString(R.string.uploading_file, file.fileName), false)
                progressHolder.message =
                        AppContextHolder.getString(R.string.restore_files_progress, outFilesCount + 1, f.size)

                // start fires again when a file is retried, so the count goes up only when a new
                // file begins. For example, the first start shows 0 done and "1 of N" and raises
                // the count to 1. A retry of that file leaves the count at 1.
                if (fileLast != file) {
                    outFilesCount++
                    fileLast = file
                }
            }
        }, {
            runOnUi {
                progress.removeView(progressHolder.view)
                // The success toast is shown only when end reports true, meaning every file was
                // handled and there was no abort.
                if (it)
                    Toast.makeText(
                            AppContextHolder,
                            AppContextHolder.getString(R.string.toast_text_restore_success_multiple_no_click, path),
                            Toast.LENGTH_LONG
                    ).show()
                restoring = false
                showReviewDialog(context)
            }
        })
    }

    /**
     * Same flow as the Dropbox variant, but the progress bar is reset to 0 and given its maximum
     * once, before the first upload.
     */
    @SuppressLint("StringFormatMatches")
    fun uploadFilesToDrive(
            files: List<FileObject>?,
            folder: String,
            path: String,
            progressHolder: ProgressHolder
    ) {
        val f = files?.toList()
        val iter = f?.iterator() ?: return
        f ?: return

        var outFilesCount = 0

        var fileLast: FileObject? = null

        runOnUi {
            progressHolder.progress = 0
            progressHolder.max = f.size
        }

        uploadToDrive(ScanActivity.PushbackIterator(iter), folder,         { file ->
            runOnUi {
                progressHolder.update(
                        outFilesCount, AppContextHolder.getString(R.string.uploading_file, file.fileName), false)
                progressHolder.message =
                        AppContextHolder.getString(R.string.restore_files_progress, outFilesCount + 1, f.size)

                if (fileLast != file) {
                    outFilesCount++
                    fileLast = file
                }
            }
        }, {
            runOnUi {
                if (it)
                    Toast.makeText(
                            AppContextHolder,
                            AppContextHolder.getString(R.string.toast_text_restore_success_multiple_no_click, path),
                            Toast.LENGTH_LONG
                    ).show()

                // Runs on both success and abort, so the progress view never stays on screen after
                // the chain ends.
                progress.removeView(progressHolder.view)
                restoring = false
                showReviewDialog(context)
            }
        })
    }

    /**
     * Dropbox version of the upload chain. Each file goes to "$path/fileName", with its length
     * taken from size2, and the next file starts from setOnComplete rather than from setOnFile.
     */
    fun uploadToDropbox(
        files: ScanActivity.PushbackIterator<FileObject>,
        path: String,
        start: (FileObject) -> Unit,
        end: (Boolean) -> Unit
    ) {
        if (!files.hasNext()) {
            end.invoke(!restoreAborted.get())
            return
        }

        if (restoreAborted.get()) {
            end.invoke(false)
            return
        }

        val file = files.next()
        val uploader = DropboxCore.get()
        SyncStreamKt.syncStream(uploader, "$path/${file.fileName}") { with(it) {
            setInputStreamProvider {
                file.openStream()
            }

            setLengthProvider {
                file.size2
            }

            setOnStart {
                start(file)
            }

            setOnProgress {
                AppContextHolder.currentActivity()
                Dialogs.Builder().apply {
                    setTitle(R.string.error)
                    setMessage(GDrive.errorText(it))
                    setPositiveButton(R.string.retry) {
                        uploadToDropbox(files.pushBack(file), path, start, end)
                    }
                    setNegativeButton(R.string.abort) {
                        end.invoke(false)
                    }
                    setNeutralButton(R.string.skip) {
                        uploadToDropbox(files, path, start, end)
                    }
                }.create().show()
            }

            setOnComplete {
                // When an upload succeeds, the same iterator is passed on, so the chain moves to
                // the next file.
                uploadToDropbox(files, path, start, end)
            }
        } }
    }

    /**
     * Implementers decide where and how the selected files are restored.
     */
    fun restoreFiles(files: List<FileObject>?)

    @SuppressLint("StringFormatMatches")
    fun restoreAndScan(
        context: Context,
        outPath: File,
        files: List<FileObject>?
    ) {
        restoreAborted.set(false)
        restoring = true

        AppContextHolder.threads.execute {
            // When files is null, the whole block is skipped and only the restoring reset at the
            // end of the task runs.
            files?.also { files ->
                runOnUi {
                    progress.addView(restoreProgress.view)
                    restoreProgress.update(-1, R.string.message_initializing, false)
                    restoreProgress.message = AppContextHolder.getString(R.string.restore_files_progress, 1, files.size)
                    restoreProgress.setStatus(R.string.message_initializing)
                }

                var failed = false
                try {
                    // Logs the number of files, along with the type, tab and a yes/no value taken
                    // from the first file only. With an empty list, these fall back to "unknown",
                    // category 0 and "yes".
                    AnalyticsLogger.instance.logFileRestoreCount(
                            files.size, files.firstOrNull()?.type?.name ?: "unknown",
                            FileType.FileTypeTabs.getTabName(files.firstOrNull()?.type?.category ?: 0),
                            when (files.firstOrNull()) {
                                is GenericFileObject -> "no"
                                else -> "yes"
                            }
                    )

                    outPath.mkdirs()

                    val outFiles = mutableListOf<String>()

                    for (i in files.indices) {
                        val f = files[i] ?: continue
                        runOnUi {
                            restoreProgress.message = (
                                    AppContextHolder.getString(
                                            R.string.restore_files_progress,
                                            i + 1,
                                            files.size
                                    )
                            )
                        }
                        val outFile = File(outPath, f.fileName)
                        // Every output path is collected so that the media scanner can index all
                        // written files in one call.
                        outFiles.add(outFile.absolutePath ?: "")
                        // If any file fails to save, this throws and ends the loop. Files saved
                        // before the failure stay on disk, but the media scan below is skipped.
                        if (!FileSystemScanner.instance.saveFile(f, outFile, restoreAborted, restoreProgress, false))
                            throw IOException("Can't restore ${f.fileName}")

                        // The abort flag is checked after each file, so the files already saved
                        // are kept and still scanned.
                        if (restoreAborted.get()) break
                    }

                    MediaScannerConnection.scanFile(
                            AppContextHolder, outFiles.toTypedArray(), null,
                            MediaScannerConnection.OnScanCompletedListener { _, _ -> }
                    )
                } catch (ex: Exception) {
                    failed = true
                    logError("Restore", ex)
                    // Shows the failure toast. The finally block then suppresses the success toast
                    // because failed is true.
                    runOnUi { showRestoreResult(context, false, outPath) }
                } finally {
                    // The flag is read before it is reset below, so an aborted run shows neither
                    // the success nor the failure toast.
                    val abort = restoreAborted.get()
                    runOnUi {
                        if (!abort && !failed) showRestoreResult(context, true, outPath)
                        progress.removeView(restoreProgress.view)
                    }
                    restoreAborted.set(false)
                    restoring = false

                    // Called after every restore, whether it succeeded, failed or was aborted. The
                    // settings flag limits it to showing once.
                    showReviewDialog(context)
                }
            }

            // Also clears the flag when files was null, in which case the block above never ran.
            restoring = false
        }
    }

    /**
     * First makes sure the folder "Undeleter/model/volume" exists on Drive, then uploads the files
     * into it using the folder id that comes back. Null or empty lists are ignored.
     */
    fun startRestoreToDrive(files: List<FileObject>?) {
        files ?: return
        if (files.isEmpty()) return

        restoreAborted.set(false)
        restoring = true

        runOnUi {
            actionMode?.finish()

            progress.addView(restoreProgress.view)
            restoreProgress.update(-1, R.string.message_initializing, false)
            restoreProgress.message = AppContextHolder.getString(R.string.restore_files_progress, 1, files.size)
        }

        // Slashes and backslashes in the model name become spaces, so the model stays a single
        // folder level. For example, "A/B" becomes "A B".
        val deviceModel = Build.MODEL.replace(Regex("[\\\\//]"), " ")
        val path = "Undeleter/$deviceModel/${volume.pathName}"
        val drive = GDrive.get()
        drive.syncDrive(path, null) {
            setOnFile {
                uploadFilesToDrive(files, it.id!!, path, restoreProgress)
            }

            setOnProgress {
                AppContextHolder.currentActivity()
                Dialogs.Builder().apply {
                    setTitle(R.string.error)
                    setMessage(GDrive.errorText(it))
                    // Retry calls this method again from the start, which also resets the abort
                    // and restoring flags.
                    setPositiveButton(R.string.retry) { startRestoreToDrive(files) }
                    // Abort here takes down the progress view and clears restoring directly,
                    // because the upload chain and its end callback have not started yet.
                    setNegativeButton(R.string.abort) {
                        progress.removeView(restoreProgress.view)
                        restoring = false
                    }
                }.create().show()
            }
        }
    }

    /**
     * Unlike the Drive version, this creates no folder first and has no "Undeleter" prefix. The
     * files go straight to model/volume paths.
     */
    fun startRestoreToDropbox(files: List<FileObject>?) {
        files ?: return
        if (files.isEmpty()) return

        restoreAborted.set(false)
        restoring = true

        runOnUi {
            actionMode?.finish()

            // The bar stays indeterminate until the upload callbacks start reporting per-file
            // progress.
            restoreProgress.isIndeterminate = true
            restoreProgress.update(
                    -1, R.string.message_initializing, false)
            restoreProgress.message =
                    AppContextHolder.getString(R.string.restore_files_progress, 1, files.size)
            progress.addView(restoreProgress.view)
        }

        val deviceModel = Build.MODEL.replace(Regex("[\\\\//]"), " ")
        val path = "$deviceModel/${volume.pathName}"
        uploadFilesToDropbox(files, path, restoreProgress)
    }
}
