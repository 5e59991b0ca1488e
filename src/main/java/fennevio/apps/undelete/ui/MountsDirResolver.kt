/*
 * Returns the absolute path of mounts/fs under the app files directory, creating the directory
 * first.
 */
package fennevio.apps.undelete.ui

import java.io.File
import tiny.lib.kt.ext.app.AppContextHolder

private val mountsPath: String
    get() {
        val d = File(AppContextHolder.context.filesDir, "mounts/fs")
        d.mkdirs()
        return d.absolutePath
    }
