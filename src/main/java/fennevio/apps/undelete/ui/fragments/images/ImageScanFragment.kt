/*
 * Carves images out of arbitrary files. A background thread walks every readable file under the
 * host's volume root, tries the JPEG, PNG, GIF and BMP analyzers at each byte position, and
 * appends each hit to items on the main thread, where the adapter shows it. A wake lock and a
 * progress card stay up for the whole scan, and onDestroy sets stopped so the walk and the inner
 * loops end early. Tapping a row toggles it into selected, which drives an action mode for restore
 * or upload; tapping the thumbnail panel opens a preview.
 */
package fennevio.apps.undelete.ui.fragments.images

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.GenericFileObject
import fennevio.apps.undelete.storage.deep.analyzers.BmpAnalyzer
import fennevio.apps.undelete.storage.deep.analyzers.FileAnalyzer
import fennevio.apps.undelete.storage.deep.analyzers.GifAnalyzer
import fennevio.apps.undelete.storage.deep.analyzers.JpegAnalyzer
import fennevio.apps.undelete.storage.deep.analyzers.PngAnalyzer
import fennevio.apps.undelete.ui.ImageScanActivity
import fennevio.apps.undelete.ui.PreviewActivity
import fennevio.apps.undelete.ui.base.JobFragment
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.base.ThumbnailView
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.logError
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ViewBuildersKt
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The image scan: goes through every file of the host's volume (the shared storage), finds the
 * images each one holds at any position, and lists them; selected images go to the host's
 * restore and upload actions, and a tap on a thumbnail previews one.
 */
@ContentView("R.layout.image_scan_fragment")
class ImageScanFragment : JobFragment() {

    private val itemsView: RecyclerView by ViewBuildersKt.createView(this, null)

    /** The images found, in the order found; each one's state is its index here. */
    val items = mutableListOf<GenericFileObject>()

    /**
     * A LinkedHashSet keeps the order of selection, so the files handed to the host's actions
     * follow the order they were ticked.
     */
    private val selected = LinkedHashSet<GenericFileObject>()

    private val adapter = ImageAdapter()

    /**
     * Set on the main thread and read by the scan thread, hence atomic; nothing clears it, so a
     * destroyed fragment never resumes scanning.
     */
    private val stopped = AtomicBoolean(false)

    /**
     * Keeps a second onViewCreated on the same instance from starting a second scan that appends
     * to the same items.
     */
    private var started = false

    /** The action mode of the selection, open while images are selected. */
    var actionMode: ActionMode? = null
        private set

    private val host get() = activity as ImageScanActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        itemsView.layoutManager = LinearLayoutManager(activity)
        itemsView.adapter = adapter

        if (!started) {
            started = true
            val jobActivity = host
            val progress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress, jobActivity.progress, false))
            progress.update(-1, R.string.message_scanning_for_files, false)
            jobActivity.progress.addView(progress.view)
            // The wake lock is released only in the completion block below, which runs even after
            // a failure because the catch swallows the exception.
            jobActivity.acquireWakeLock()
            val root = File(jobActivity.volume.path)
            AppContextHolder.threads.execute {
                try {
                    scan(root, progress)
                } catch (e: Exception) {
                    logError("Image scan", e)
                }
                AppContextHolder.threads.runOnUiThread {
                    jobActivity.progress.removeView(progress.view)
                    jobActivity.releaseWakeLock()
                }
            }
        }
    }

    override fun onDestroy() {
        stopped.set(true)
        super.onDestroy()
    }

    private fun scan(root: File, progress: ProgressHolder) {
        val context = AppContextHolder.context
        val analyzers = listOf(JpegAnalyzer(context), PngAnalyzer(context), GifAnalyzer(context), BmpAnalyzer(context))
        // walkTopDown also yields directories; those and unreadable files are skipped, and the
        // progress message names each file before it is scanned.
        for (file in root.walkTopDown()) {
            if (stopped.get()) return
            if (!file.isFile || !file.canRead()) continue
            AppContextHolder.threads.runOnUiThread { progress.message = file.name }
            scanFile(file, analyzers)
        }
    }

    /**
     * Tries every position of the file: where an analyzer knows the bytes, the image found there
     * is listed and the search goes on after its end.
     */
    private fun scanFile(file: File, analyzers: List<FileAnalyzer>) {
        // One probe is reused for every position and analyzer and reset before each try; a hit is
        // copied into a new GenericFileObject before the probe moves on.
        val probe = GenericFileObject(file)
        val buffer = ByteArray(BUFFER_SIZE)
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            var start = 0L
            while (start < length && !stopped.get()) {
                raf.seek(start)
                val n = raf.read(buffer)
                if (n <= 0) break
                // After a short read the tail is zeroed, so an analyzer looking past n sees zeros
                // rather than bytes left over from the previous chunk.
                buffer.fill(0, n, buffer.size)
                // Signatures starting in the overlap are tried again from the next buffer.
                val end = if (start + n >= length || n <= OVERLAP) n else n - OVERLAP
                // Example: a 100,000-byte file reads 65,536 bytes at start 0, so end is 65,472 and
                // the next read starts there; that read gets 34,528 bytes, reaches the file's end
                // and scans all of them.
                var next = start + end
                var i = 0
                while (i < end) {
                    // firstOrNull tries the analyzers in list order, so JPEG wins over the others
                    // at the same position; an analyzer that throws counts as no match.
                    val found = analyzers.firstOrNull { a ->
                        probe.reset()
                        probe.position = start + i
                        // the probe's stream ends where the file does, so an analyzer's end position is the image's size
                        probe.setSize(length - probe.position)
                        try {
                            a.detect(probe, buffer, i) && a.analyze(probe, buffer, i)
                        } catch (e: Exception) {
                            false
                        }
                    }
                    if (found != null) {
                        val image = GenericFileObject(probe, file)
                        image.position = start + i
                        // items and the adapter are touched only on the main thread; state is set
                        // there to the index the image gets, which holds because items are only
                        // ever appended.
                        AppContextHolder.threads.runOnUiThread {
                            image.state = items.size
                            items.add(image)
                            adapter.notifyItemInserted(items.size - 1)
                        }
                        // The search resumes after the image so bytes inside it are not matched
                        // again, and the step of at least 1 keeps a zero-size result from looping
                        // forever; a target past the buffer is reached by the next seek.
                        next = start + i + maxOf(image.size2, 1L)
                        break
                    }
                    i++
                }
                start = next
            }
        }
    }

    /**
     * When remove returns false the item was not selected, so it is added; an emptied selection
     * closes the action mode, whose destroyed block resets the rest.
     */
    private fun toggleSelection(item: GenericFileObject) {
        if (!selected.remove(item)) selected.add(item)
        adapter.notifyItemChanged(items.indexOf(item))
        if (selected.isEmpty()) {
            host.finishActionMode()
            return
        }
        // actionMode is stored in createMenu, so the title below is set only once a mode has been
        // created.
        host.startActionMode {
            createMenu { mode, menu ->
                actionMode = mode
                host.menuInflater.inflate(R.menu.image_scan_action_mode, menu)
                true
            }
            itemClicked { _, menuItem ->
                val files = selected.toList()
                when (menuItem.itemId) {
                    R.id.menu_item_save -> host.restoreToDirectory(files)
                    R.id.menu_item_upload_gdrive -> host.confirmUploadToDrive(files)
                    R.id.menu_item_upload_dropbox -> host.confirmUploadToDropbox(files)
                }
                host.finishActionMode()
                true
            }
            // However the mode ends, the selection is cleared and every row rebound to drop its
            // activated state.
            destroyed {
                actionMode = null
                selected.clear()
                adapter.notifyDataSetChanged()
            }
        }
        actionMode?.title = getString(R.string.cab_selected, selected.size.toString())
    }

    inner class ImageAdapter : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.file_object_list_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.isActivated = selected.contains(item)
            holder.imagePanelView.setItem(item)
            holder.imagePanelView.setVolume(host.volume)
            holder.nameView.text = item.file.name
            holder.sizeView.text = getString(R.string.image_found_at,
                    Formatter.formatShortFileSize(context, item.size2), item.position)
            // The old bitmap is cleared and the view tagged with its item first, so a recycled
            // holder shows nothing stale and a late thumbnail for another item fails the identity
            // check below.
            holder.imageView.setImageDrawable(null)
            holder.imageView.tag = item
            AppContextHolder.threads.execute {
                val thumbnail = try {
                    loadThumbnail(item)
                } catch (e: Exception) {
                    null
                }
                AppContextHolder.threads.runOnUiThread {
                    if (holder.imageView.tag === item) holder.imageView.setImageBitmap(thumbnail)
                }
            }
        }
    }

    /** The image, decoded from its place in its file at about the thumbnail's size. */
    private fun loadThumbnail(item: FileObject) = item.newOperation(item.storageHandler).use { stream ->
        val options = BitmapFactory.Options()
        // The first pass reads only the bounds; the sample doubles while halving again would still
        // leave both sides at least THUMBNAIL_SIZE. Example: 1000×800 gives sample 8 (125×100),
        // because 16 would give 62×50.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(stream, null, options)
        var sample = 1
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE)
            sample *= 2
        options.inSampleSize = sample
        options.inJustDecodeBounds = false
        stream.seekTo(0)
        BitmapFactory.decodeStream(stream, null, options)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imagePanelView = view.findViewById<ThumbnailView>(R.id.imagePanel)!!
        val imageView = view.findViewById<ImageView>(R.id.image)!!
        val nameView = view.findViewById<TextView>(R.id.name)!!
        val sizeView = view.findViewById<TextView>(R.id.size)!!

        init {
            // adapterPosition is -1 while a row has no position, which getOrNull turns into no
            // action.
            view.setOnClickListener { items.getOrNull(adapterPosition)?.let { toggleSelection(it) } }
            imagePanelView.setOnClickListener {
                items.getOrNull(adapterPosition)?.let { startActivity(PreviewActivity.createIntent(it, host.volume)) }
            }
        }
    }

    companion object {
        private const val BUFFER_SIZE = 64 * 1024

        /** Enough bytes after a position for any analyzer's signature and header. */
        private const val OVERLAP = 64

        private const val THUMBNAIL_SIZE = 96
    }
}
