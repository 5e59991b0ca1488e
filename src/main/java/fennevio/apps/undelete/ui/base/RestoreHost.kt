/*
 * Default method for hosts that restore files: it stores the callback on the activity, then opens
 * the folder chooser; a null file starts it at /.
 */
package fennevio.apps.undelete.ui.base

import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.util.FileSystemScanner

/**
 * Picks the folder found files are restored into: the folder chooser opens at [defaultPath] (the
 * scanner's output folder for the volume) and the folder chosen goes to the callback.
 */
interface RestoreHost {
    fun restoreFile(activity: BaseAdsActivity, file: FileObject?, volume: StorageVolume,
                    defaultPath: String = if (file != null) FileSystemScanner.instance.getOutputDir(file, volume) else "/",
                    callback: (String) -> Unit) {
        // The callback is stored before the dialog is shown, so it is in place whenever the
        // chooser reports.
        activity.setFolderCallback(callback)
        UFolderChooserDialog.show(activity, defaultPath)
    }
}
