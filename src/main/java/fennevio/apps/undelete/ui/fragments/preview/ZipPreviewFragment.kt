/*
 * Lists the entry names of a ZIP stream through the preview loader, one name per line, and throws
 * when the stream yields no entry at all.
 */
package fennevio.apps.undelete.ui.fragments.preview

import android.widget.TextView
import fennevio.apps.undelete.storage.FileObject
import tiny.lib.misc.app.ViewBuildersKt
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Previews an archive (ZIP, APK, JAR): the names of its entries, one a line. An archive with no
 * readable entry gets "no preview".
 */
class ZipPreviewFragment : PreviewFragment() {
    private val textView: TextView by ViewBuildersKt.createView(this, null)

    override fun loadPreview(file: FileObject) {
        startPreview<String>(file) { loader ->
            loader.isLoading = true
            loader.setLoadClosure { readEntries(it) }
            loader.setOnShow { textView.text = it }
        }
    }

    private fun readEntries(file: FileObject): String = ZipInputStream(file.openStream()).use { zip ->
        val names = generateSequence { zip.nextEntry }.map { it.name }.toList()
        if (names.isEmpty()) throw ZipException("No entries")
        names.joinToString("\n")
    }
}
