/*
 * Loads at most the first 64 KB of a file through the preview loader, decodes them as UTF-8 and
 * shows them; a NUL character makes the load throw instead, and the loader is left to handle it.
 */
package fennevio.apps.undelete.ui.fragments.preview

import android.widget.TextView
import fennevio.apps.undelete.storage.FileObject
import tiny.lib.misc.app.ViewBuildersKt
import java.io.IOException

/**
 * Previews a text or document file: the start of its text, decoded as UTF-8. A file holding
 * binary data (a NUL byte) has no text to show, so it gets "no preview".
 */
class TextPreviewFragment : PreviewFragment() {
    private val textView: TextView by ViewBuildersKt.createView(this, null)

    override fun loadPreview(file: FileObject) {
        startPreview<String>(file) { loader ->
            loader.isLoading = true
            loader.setLoadClosure { readText(it) }
            loader.setOnShow { textView.text = it }
        }
    }

    private fun readText(file: FileObject): String = file.openStream().use { input ->
        val buffer = ByteArray(MAX_TEXT_BYTES)
        var count = 0
        // read may return fewer bytes than asked, so reading repeats until the buffer is full or
        // the stream ends; a 100 KB file yields 65,536 bytes, a 10-byte file 10.
        while (count < buffer.size) {
            val n = input.read(buffer, count, buffer.size - count)
            if (n < 0) break
            count += n
        }
        String(buffer, 0, count, Charsets.UTF_8).also {
            if (it.indexOf('\u0000') >= 0) throw IOException("Not a text file")
        }
    }

    companion object {
        private const val MAX_TEXT_BYTES = 64 * 1024
    }
}
