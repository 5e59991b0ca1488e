/*
 * Lets other apps read files found by FileSystemScanner through content URIs. buildUri makes a URI
 * from a file's state and name, and findFile resolves a URI back to a scanner entry by its
 * position in foundFiles, so a URI is only meaningful while that list keeps the same entries.
 * query reports display name and size, getType reports the MIME type, and openFile returns a
 * read-only descriptor through openDescriptor. Insert, delete and update all throw.
 */
package fennevio.apps.undelete.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.util.FileSystemScanner
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.logDebug
import tiny.lib.kt.ext.logWarning
import tiny.lib.log.LogUtils
import java.io.File
import java.io.IOException

class FileObjectContentProvider : ContentProvider() {

    companion object UriResolver {
        private val baseUri = Uri.parse("content://fennevio.apps.undelete.fs.content/")

        private const val TAG = "FileObjectContentProvider"

        fun buildUri(file: FileObject): Uri =
                Uri.parse("content://fennevio.apps.undelete.fs.content/${file.state}/${file.fileName}")

        // The second-to-last path segment holds the index of the file among the found files.
        fun findFile(uri: Uri): FileObject? {
            val filePath = uri.pathSegments
            // URIs with fewer than two segments, such as the bare base URI, skip the lookup and
            // return null after the warning.
            if (filePath != null && filePath.size > 1) {
                // A non-numeric segment becomes -1, so a path like /abc/x.jpg fails the range
                // check below.
                val index = filePath[filePath.size - 2].toIntOrNull() ?: -1
                if (LogUtils.DEBUG) {
                    logDebug("Trying to get file with index $index", null)
                }
                // Any exception from getFile is caught, so control falls through to the warning
                // and a null result.
                if (index >= 0 && FileSystemScanner.instance.foundFiles.size > index)
                    try {
                        val found = FileSystemScanner.instance.getFile(index)
                        if (LogUtils.DEBUG) {
                            logDebug("Found file ${found?.fileName} for uri $uri", null)
                        }
                        return found
                    } catch (e: Exception) {
                    }
            }

            logWarning("File not found for uri '$uri'!")

            return null
        }

        /**
         * Uses the file at resolvePath with the lowercased extension when it exists and is
         * readable. Otherwise the content from openStream is copied into a temporary file, and
         * that copy is opened instead.
         */
        fun openDescriptor(context: Context, file: FileObject): ParcelFileDescriptor =
                File(file.resolvePath(file.type.extension.lowercase())).let { f ->
                    if (f.exists() && f.canRead())
                        ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                    else {
                        // Each fallback open copies to a file of its own, so open copies never share one.
                        val shareDir = File(context.filesDir, "temp/share")
                        file.openStream().use { input ->
                            shareDir.mkdirs()
                            val cacheFile = File.createTempFile("shared", ".${file.type.extension}", shareDir)
                            cacheFile.outputStream().use {
                                input.copyTo(it)
                                it.flush()
                            }
                            // The handler delivers the close callback on the main looper, and the
                            // listener then removes the temporary copy.
                            ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY, Handler(Looper.getMainLooper()), DeleteOnCloseListener(cacheFile))
                        }
                    }
                }


        private class DeleteOnCloseListener(private val file: File) : ParcelFileDescriptor.OnCloseListener {

            override fun onClose(e: IOException?) {
                // The delete runs on the shared executor, so the main looper thread does no file
                // I/O.
                AppContextHolder.threads.executor().execute(Runnable { file.delete() })
            }
        }
    }

    override fun onCreate(): Boolean {
        AppContextHolder.init(context!!)
        if (LogUtils.DEBUG) {
            logDebug("created", null)
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Without a projection, the cursor uses the two OpenableColumns. Its capacity is one,
        // since exactly one row is built.
        val c =
                MatrixCursor(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), 1)
        @Suppress("ImplicitArrayToString")
        if (LogUtils.DEBUG) {
            logDebug("query: uri = $uri, projection = $projection, selection = $selection", null)
        }

        val fo = findFile(uri)

        val rb = c.newRow()
        // A row is added even when no file matches, with size 0 and the name taken from the last
        // path segment. Requested columns other than these two stay null.
        c.columnNames.forEach { column ->
            when (column) {
                OpenableColumns.SIZE -> rb.add(column, fo?.size2 ?: 0)
                OpenableColumns.DISPLAY_NAME -> rb.add(column, uri.lastPathSegment)
            }
        }

        return c
    }

    /**
     * An unresolvable URI yields an empty string, not null.
     */
    override fun getType(uri: Uri): String? = findFile(uri)?.mimeType ?: ""

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (LogUtils.DEBUG) {
            logDebug("open file request: $uri. mode: $mode", null)
        }

        // The requested mode is ignored: descriptors are always read-only, and an unknown URI
        // returns null.
        return findFile(uri)
                ?.let {
                    openDescriptor(context!!, it)
                }
    }
}
