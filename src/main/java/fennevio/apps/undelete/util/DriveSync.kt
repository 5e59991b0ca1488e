/*
 * Runs one Drive upload or folder lookup on the GDrive background executor, reporting through
 * callbacks the caller fills in block before anything starts.
 */
package fennevio.apps.undelete.util

import tiny.lib.sync.GDrive

/**
 * Google Drive upload: with an input stream set by [block], the stream goes up as [name] into the
 * folder [parentFolderId]; without one, the folder path [name] is found or made. The work runs off
 * the main thread; onStart, then onFile with the Drive file or onProgress with an error code, run
 * on the main thread.
 */
fun GDrive.syncDrive(name: String, parentFolderId: String?, block: DriveStreamCallbacks.() -> Unit) {
    val callbacks = DriveStreamCallbacks()
    callbacks.block()
    background(Runnable {
        try {
            // The stream provider runs on the background thread before onStart, so if it throws,
            // onStart never fires and only the -13 code is reported.
            val input = callbacks.inputStreamProvider.invoke()
            onMain(Runnable { callbacks.onStart.invoke() })
            val file = if (input == null) folder(name) else input.use { upload(it, name, parentFolderId) }
            onMain(Runnable { callbacks.onFile.invoke(file) })
        } catch (e: Exception) {
            onMain(Runnable { callbacks.onProgress.invoke(-13) })
        }
    })
}
