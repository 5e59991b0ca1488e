package fennevio.apps.undelete.util

import tiny.lib.sync.GDrive

/**
 * Google Drive upload: with an input stream set by [block], the stream goes up as [name] into the
 * folder [parentFolderId]; without one, the folder path [name] is found or made. onStart runs
 * first, then onFile with the Drive file, or onProgress with an error code.
 */
fun GDrive.syncDrive(name: String, parentFolderId: String?, block: DriveStreamCallbacks.() -> Unit) {
    val callbacks = DriveStreamCallbacks()
    callbacks.block()
    val input = callbacks.inputStreamProvider.invoke()
    try {
        callbacks.onStart.invoke()
        val file = if (input == null) folder(name) else input.use { upload(it, name, parentFolderId) }
        callbacks.onFile.invoke(file)
    } catch (e: Exception) {
        callbacks.onProgress.invoke(-13)
    }
}
