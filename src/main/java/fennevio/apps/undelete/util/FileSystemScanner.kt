/*
 * Finds storage volumes, opens recovery file systems through the storage service, and runs fast
 * and deep scans for deleted files. It keeps the results for the UI and writes restored files to
 * disk. Scan callbacks go through filters and de-duplication in scan(). Each accepted file is then
 * handed through addDispatcher to uiHandler. There it is appended to foundFiles and to the sorted
 * lists keyed by category, with key 0 collecting every passing file. refreshSortedLists rebuilds
 * those lists from foundFiles when sort or filter settings change. abort() reaches only file
 * systems returned by openVolume. saveFile first copies a file as the app and, if that fails,
 * hands the write to the file's storage handler.
 */
package fennevio.apps.undelete.util

import android.os.Environment
import android.os.Process
import android.os.SystemClock
import android.support.v7.util.SortedList
import android.util.SparseArray
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FastScanFileObject
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService
import fennevio.apps.undelete.storage.svc.aidl.RemoteSaveListener
import fennevio.apps.undelete.storage.svc.aidl.RemoteScanListener
import fennevio.apps.undelete.storage.svc.aidl.StorageServiceClient
import fennevio.apps.undelete.ui.base.OperationResult
import fennevio.apps.undelete.ui.base.ProgressHolder
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.kt.ext.ex.ExThreadsExtension
import tiny.lib.kt.ext.isAccessible
import tiny.lib.kt.ext.logDebug
import tiny.lib.kt.ext.logError
import tiny.lib.kt.ext.percent
import tiny.lib.log.LogUtils
import tiny.lib.misc.MainThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("unused")
class FileSystemScanner {

    val fileSystemService: StorageServiceClient
        get() = StorageServiceClient.instance

    companion object {
        /**
         * Created on first access through a lazy delegate, so every caller shares one scanner and
         * its lists.
         */
        @JvmStatic
        val instance by lazy { FileSystemScanner() }
        /**
         * Passes only files whose inode is 0, the same test the unlicensed branch of filters
         * applies.
         */
        val zeroSizeFilter : (FileObject) -> Boolean = { f -> f.inode == 0L }

        const val indexName = "file_index"
    }

    private var rootVolumes : List<StorageVolume> = arrayListOf()
    private var usableVolumes : List<StorageVolume> = arrayListOf()
    private var dataVolume : StorageVolume? = null
    /**
     * Set by abort() and reset by openVolume(); scan() reads it before starting and again between
     * the fast and the deep pass.
     */
    private var cancelled           = false


    fun getRootVolumes() : List<StorageVolume>
    {
        // Caching rests on emptiness, so if the service reports no volumes it is asked again on
        // the next call.
        if (rootVolumes.isEmpty()) rootVolumes = fileSystemService.volumes.toMutableList()
        return rootVolumes
    }

    fun getUsableVolumes() : List<StorageVolume>
    {
        if (usableVolumes.isEmpty())
            // A volume is dropped if its path contains any of the four fragments, so "/mnt/asec/x"
            // goes and "/data" stays; a null path passes, because null != true.
            usableVolumes = getRootVolumes().filter {
                it.path?.contains("/mnt/asec") != true &&
                        it.path?.contains("/cache") != true &&
                        it.path?.contains("/devlog") != true &&
                        it.path?.contains("/mnt/secure") != true
            }.toCollection(arrayListOf())
        return usableVolumes
    }

    fun getDataVolume() : StorageVolume?
    {
        // Looked up again on every call rather than cached; mode 1 marks this volume so that
        // getOutputDir sends its restored files to a different volume.
        dataVolume = getUsableVolumes().firstOrNull { it.path=="/data" }
        dataVolume?.mode = 1
        return dataVolume
    }

    /**
     * Filled once by getMountVolumes; if no volume matches, it stays empty and the filter runs
     * again on the next call.
     */
    private val mountVolumes = arrayListOf<StorageVolume>()

    fun getMountVolumes() : List<StorageVolume>
    {
        if (mountVolumes.isEmpty())
        {
            getUsableVolumes().filter {
                // Paths are lowercased first. "/mnt/sdcard" and "/mnt/media_rw/SDCARD1" match,
                // "/storage/sdcard0" does not, and volumes without a path are skipped. Matches get
                // mode 2 and are kept sorted by path.
                val path = it.path?.lowercase() ?: return@filter false
                (path.contains(Regex("/mnt.*/.*sdcard\\d*\$")) || path.contains("/media_rw/"))
            }.onEach { it.mode = 2 }.sortedBy { it.path ?: "" }.toCollection(mountVolumes)
        }

        return mountVolumes
    }


    private val ANY_FS_MOUNT_POINT by lazy(LazyThreadSafetyMode.NONE) { File(AppContextHolder.filesDir, "mounts/rt").apply { mkdirs() }.absolutePath }
    /**
     * The directory is created on first access; mountFuseDevice mounts onto it.
     */
    val fsMountPoint by lazy(LazyThreadSafetyMode.NONE) { File(AppContextHolder.filesDir, "mounts/fs").apply { mkdirs() }.absolutePath }

    /**
     * Key is a file category, with 0 meaning all categories; each value pairs a SortedList with
     * the callback that orders it. Lists are only mutated on uiHandler.
     */
    val sortedLists = SparseArray<Pair<SortedList<FileObject>, FileSortCallback>>()
    /**
     * Holds every file delivered by scan(), unfiltered and in arrival order, so refreshSortedLists
     * can re-apply new settings without rescanning; getFile indexes it.
     */
    val foundFiles = arrayListOf<FileObject>()

    /**
     * Captured at construction and replaced in refreshSortedLists; each list's callback gets its
     * own copy.
     */
    private var sorter: Comparator<FileObject> = AppSettings.INSTANCE.sorter

    /**
     * When unlicensed, only files with inode 0 pass. A minFileSize of zero or less turns the
     * size threshold off.
     */
    val filters = listOf<(FileObject) -> Boolean>(
            { f -> !f.isSelected }, // filter not selected
            { f -> AppSettings.INSTANCE.isLicensed || f.inode == 0L },
            { f -> AppSettings.INSTANCE.minFileSize <= 0L || f.size2 >= AppSettings.INSTANCE.minFileSize }
    )


    /**
     * Bound to the looper from threads.looper(); refreshSortedLists reads settings here before
     * moving to uiHandler.
     */
    private val handler by lazy { AppContextHolder.threads.handler(AppContextHolder.threads.looper()) }
    val uiHandler by lazy { AppContextHolder.threads.handler() }

    private val addDispatcher: ExThreadsExtension.Handler.Dispatcher<FileObject> by lazy {
        // Runs on uiHandler. state records the file's index in foundFiles, e.g. the fourth file
        // gets 3.
        uiHandler.dispatcher { file: FileObject ->
            file.state = foundFiles.size
            foundFiles.add(file)

            // A file that passes goes to list 0 and, if its category is non-zero, to that
            // category's list, so category 4 lands in lists 0 and 4; an unregistered category
            // finds no list and is skipped.
            if (filters.all { f -> f(file) })
            {
                sortedLists[0]?.first?.add(file)

                if (file.type.category != 0)
                    sortedLists[file.type.category]?.first?.add(file)
            }
        }
    }


    init {
        // One list per key: 0 and the single-bit categories 1 to 32. SparseArray keeps keys
        // sorted, so the call order here does not matter.
        createSortedList(0)
        createSortedList(16)
        createSortedList(2)
        createSortedList(4)
        createSortedList(1)
        createSortedList(8)
        createSortedList(32)
    }

    /**
     * Mirrors the four change events of SortedList.Callback, so views can follow a list without
     * subclassing it.
     */
    interface UpdateListener {
        fun onChanged(position: Int, count: Int)
        fun onInserted(position: Int, count: Int)
        fun onMoved(fromPosition: Int, toPosition: Int)
        fun onRemoved(position: Int, count: Int)

        companion object ListenerFactory {
            // Adapts one no-argument action to all four events, for listeners that only need to
            // know that something changed.
            fun create(op: () -> Unit): UpdateListener =
                    object : UpdateListener {
                        override fun onChanged(position: Int, count: Int) = op()
                        override fun onInserted(position: Int, count: Int) = op()
                        override fun onMoved(fromPosition: Int, toPosition: Int) = op()
                        override fun onRemoved(position: Int, count: Int) = op()
                    }
        }

    }

    /**
     * Forwards SortedList changes to registered listeners; the overrides call them on the thread
     * mutating the list, which is uiHandler for the scanner's lists.
     */
    abstract class DispatchingCallback<T:Any> : SortedList.Callback<T>()
    {
        /**
         * A ConcurrentLinkedQueue lets listeners be added or removed while an event is being
         * forwarded, without a ConcurrentModificationException.
         */
        private val listeners = ConcurrentLinkedQueue<UpdateListener>()

        private val handler = AppContextHolder.threads.handler()

        private val changed: ExThreadsExtension.Handler.Dispatcher<Pair<Int, Int>> =
                handler.dispatcher(1) { msg: Pair<Int, Int> -> listeners.forEach { it.onChanged(msg.first, msg.second) } }

        private val inserted: ExThreadsExtension.Handler.Dispatcher<Pair<Int, Int>> =
                handler.dispatcher(2) { msg: Pair<Int, Int> -> listeners.forEach { it.onInserted(msg.first, msg.second) } }

        private val moved: ExThreadsExtension.Handler.Dispatcher<Pair<Int, Int>> =
                handler.dispatcher(3) { msg: Pair<Int, Int> -> listeners.forEach { it.onMoved(msg.first, msg.second) } }

        private val removed: ExThreadsExtension.Handler.Dispatcher<Pair<Int, Int>> =
                handler.dispatcher(4) { msg: Pair<Int, Int> -> listeners.forEach { it.onRemoved(msg.first, msg.second) } }


        fun addListener(callback: UpdateListener) {
            // Registering the same listener twice keeps one entry, so it receives each event once.
            if (!listeners.contains(callback))
                listeners.add(callback)
        }

        fun removeListener(callback: UpdateListener) {
            listeners.remove(callback)
        }

        fun clearListeners() {
            listeners.clear()
        }

        override fun onChanged(position: Int, count: Int) : Unit = listeners.forEach { it.onChanged(position, count) }
        override fun onInserted(position: Int, count: Int) : Unit = listeners.forEach { it.onInserted(position, count) }
        override fun onMoved(fromPosition: Int, toPosition: Int) : Unit = listeners.forEach { it.onMoved(fromPosition, toPosition) }
        override fun onRemoved(position: Int, count: Int) : Unit = listeners.forEach { it.onRemoved(position, count) }
    }

    /**
     * Each list gets its own callback built with the current sorter; SparseArray.put replaces any
     * list already stored under cat.
     */
    protected fun createSortedList(cat : Int)
    {
        val callback = FileSortCallback(AppSettings.INSTANCE.sorter)
        val list = SortedList(FileObject::class.java, callback, 1000)
        sortedLists.put(cat, list to callback)
    }

    fun refreshSortedLists(complete: () -> Unit = {})
    {
        // Settings are read on handler, then the lists are rebuilt on uiHandler. complete runs on
        // uiHandler after every list is rebuilt.
        handler.post {
            sorter = AppSettings.INSTANCE.sorter

            val filters = arrayListOf<(FileObject) -> Boolean>()
            // minFileSize is captured here, so the rebuild uses one snapshot even if the setting
            // changes mid-way.
            val minFileSize = AppSettings.INSTANCE.minFileSize

            filters.add { !it.isSelected }

            if (!AppSettings.INSTANCE.isLicensed)
                filters.add { it.inode == 0L }

            if (AppSettings.INSTANCE.minFileSize > 0L)
                filters.add { it.size2 >= minFileSize }

            uiHandler.post {
                for (i in 0 until sortedLists.size()) {
                    val (list, callback) = sortedLists.valueAt(i)
                    val cat = sortedLists.keyAt(i)

                    // Batching folds the clear and the adds into fewer listener events. The sorter
                    // is swapped while the list is empty, so every re-added file is ordered by the
                    // new comparator.
                    list.beginBatchedUpdates()
                    list.clear()

                    callback.sorter = sorter

                    foundFiles.forEach {
                        // Category lists take only an exact category match; list 0 takes every
                        // file that passes the filters.
                        if (cat == 0 || it.type.category == cat)
                            if (filters.all { f -> f(it) })
                                list.add(it)
                    }
                    list.endBatchedUpdates()
                }

                complete()
            }
        }
    }

    fun openVolume(volume: StorageVolume, generic: Boolean): FileSystemService? {
        // Clears any earlier abort so the next scan runs. A non-null file system is registered so
        // abort() can stop its scans.
        cancelled = false
        val fs = fileSystemService.recoverVolume(volume, generic)
        if (fs!=null) openFileSystems.add(fs)
        return fs
    }

    private val openFileSystems = arrayListOf<FileSystemService>()

    // Aborts the scans on all opened file systems
    fun abort() {
        // The flag is set at once; the abort calls run on a background thread, and each file
        // system's exceptions are swallowed so the rest are still aborted.
        cancelled = true
        AppContextHolder.threads.execute {
            openFileSystems.forEach {
                try {
                    it.abortFastScan()
                    it.abortDeepScan()
                }
                catch(e: Exception) { }
            }
        }
    }

    fun clearResults()
    {
        // The lists are the UI's: from another thread they are cleared there, before the files a
        // scan posts after this.
        if (Thread.currentThread() != MainThread.thread()) {
            uiHandler.post { clearResults() }
            return
        }
        foundFiles.clear()
        for (i in (0 until sortedLists.size()))
        {
            // Clearing each SortedList sends removal events to its callback's listeners.
            val (list) = sortedLists.valueAt(i)
            list.clear()
        }
    }

    /**
     * Builder-style scan listener. The init block follows the handler fields, so their defaults
     * are set first and the caller's handleProgress/handleFiles/handleErrors calls replace them;
     * moved above them, the defaults would overwrite the caller's choices.
     */
    class ScanCallback(init: ScanCallback.() -> Unit, private val fs: FileSystemService) : RemoteScanListener.Stub() {
        /**
         * Fast-scan files arrive in pieces keyed by dateDeleted: onBatch opens the file with its
         * first blocks, onBatchDone appends the rest, and the file is delivered only once
         * complete.
         */
        private val fastObjects = hashMapOf<Long, FastScanFileObject>()
        private var progressHandler: (Int,String) -> Unit  = { _, _ -> }
        private var fileHandler: (FileObject) -> Unit = {  }
        /**
         * Unless handleErrors replaces this, any status report, or a scan failure caught in
         * scanFileSystem(), throws RuntimeException.
         */
        var errorHandler : (Int,String?) -> Unit = { p1, _ -> throw RuntimeException("Error: $p1") }

        init {
            init()
        }

        fun handleProgress(c: (Int, String) -> Unit) {
            progressHandler = c
        }

        fun handleFiles(c: (FileObject) -> Unit) {
            fileHandler = c
        }

        fun handleErrors(c: (Int, String?) -> Unit) {
            errorHandler = c
        }

        override fun onBatch(fileObject: FileObject, total: Int, blocks: LongArray, count: Int) {
            if (fileObject is FastScanFileObject) {

                // Blocks are copied into the file's own array, since the incoming array is only
                // valid for this call; a file that is not a FastScanFileObject is ignored here.
                fileObject.blocks = FastScanFileObject.BlockList(total)
                fileObject.count = count

                fileObject.blocks?.let { System.arraycopy(blocks, 0, it.values, 0, count) }

                fastObjects[fileObject.dateDeleted] = fileObject
            }
        }

        override fun onBatchDone(fileObject: FileObject, offset: Int, blocks: LongArray, count: Int) {
            val it = fastObjects[fileObject.dateDeleted]
            if (it != null) {
                it.blocks?.let { list -> System.arraycopy(blocks, 0, list.values, offset, count) }

                it.count += count

                // Completion is when the copied count equals the length of the block array. With
                // 10 slots, onBatch with 4 and onBatchDone at offset 4 with 6 reach 10, and the
                // file is delivered.
                if (it.count == (it.blocks?.values?.size ?: 0)) {
                    fastObjects.remove(fileObject.dateDeleted)
                    it.storageHandler = fs
                    deliver(it)
                }
            }
        }

        override fun onStatus(p: Int, message: String) { errorHandler(p, message) }

        override fun onProgress(flags: Int, message: String) {
            progressHandler(flags, message)
        }

        fun deliver(file: FileObject) {
            fileHandler(file)
        }

        /**
         * Files that arrive whole are tagged with their file system and delivered at once.
         */
        override fun onFound(file: FileObject) {
            file.storageHandler = fs
            deliver(file)
        }

    }

    /**
     * Runs the fast pass and then the deep pass on the calling thread; aggressive deep scan passes
     * 512, otherwise 0. Unlike scan(), it does not check cancelled.
     */
    fun scanFileSystem(
            fs: FileSystemService,
            doFastScan: Boolean, doDeepScan: Boolean, useAggressiveDeepScan: Boolean,
            typeOrdinals: IntArray,
            handler: ScanCallback.() -> Unit) {
        val callback = ScanCallback(handler, fs)

        try {
            if (doFastScan) fs.performFastScan(callback)
            if (doDeepScan) fs.performDeepScan(callback, if (useAggressiveDeepScan) 512 else 0, typeOrdinals)
        }
        catch (it: Throwable) { callback.errorHandler(0, it.message) }

        // Handlers are reset to no-ops so callbacks arriving after return no longer reach the
        // caller's code.
        with(callback) {
            handleProgress { _, _ -> }
            handleFiles { }
            handleErrors { _, _ -> }
        }
    }

    /**
     * Holds dateDeleted keys of fast-scan files already dispatched in the current scan; cleared
     * when scan() starts.
     */
    private val seenInodes = hashSetOf<Long>()

    /**
     * Returns success with the last status message, or OperationResult(false) if anything throws;
     * an empty filters list accepts every file.
     */
    fun scan(
            fs: FileSystemService,
            doFastScan: Boolean, doDeepScan: Boolean, useAggressiveDeepScan: Boolean,
            typeOrdinals: IntArray,
            filters: List<FileObject.() -> Boolean>,
            progress: (Int,String) -> Unit): OperationResult {

        try {
            clearResults()
            seenInodes.clear()

            val result = OperationResult(true)
            // A scan aborted before it starts returns success without touching the file system.
            if (cancelled) return result

            val callback = object : RemoteScanListener.Stub() {

                private val fastObjects = hashMapOf<Long, FastScanFileObject>()

                override fun onBatch(fileObject: FileObject, total: Int, blocks: LongArray, count: Int) {
                    if (fileObject is FastScanFileObject) {

                        fileObject.blocks = FastScanFileObject.BlockList(total)
                        fileObject.count = count

                        fileObject.blocks?.let { System.arraycopy(blocks, 0, it.values, 0, count) }

                        fastObjects[fileObject.dateDeleted] = fileObject
                    }
                }

                override fun onBatchDone(fileObject: FileObject, offset: Int, blocks: LongArray, count: Int) {
                    val it = fastObjects[fileObject.dateDeleted]
                    if (it != null) {
                        it.blocks?.let { list -> System.arraycopy(blocks, 0, list.values, offset, count) }

                        it.count += count

                        if (it.count == (it.blocks?.values?.size ?: 0)) {
                            fastObjects.remove(fileObject.dateDeleted)
                            acceptFile(it)
                        }
                    }
                }

                fun acceptFile(fileObject: FileObject?) {
                    if (fileObject != null) {
                        // Filters run before the duplicate check, so a rejected fast-scan file
                        // never records its key.
                        if (filters.isNotEmpty() && !filters.all { it(fileObject) }) return

                        // Only fast-scan files add keys, so a deep-scan file whose dateDeleted
                        // matches an earlier fast-scan file is dropped, while deep-scan files
                        // never block one another.
                        if (seenInodes.contains(fileObject.dateDeleted)) return

                        if (fileObject is FastScanFileObject) seenInodes.add(fileObject.dateDeleted)

                        fileObject.storageHandler = fs
                        // Hands the file to uiHandler, where it joins foundFiles and the sorted
                        // lists.
                        addDispatcher.dispatch(fileObject)
                    }
                }

                override fun onFound(fileObject: FileObject) {
                    acceptFile(fileObject)
                }

                override fun onStatus(p: Int, message: String) {
                    // Only the latest status message is kept, and it is returned in the result.
                    result.message = message
                }

                override fun onProgress(flags: Int, message: String) {
                    // Binder callbacks run off the UI thread, so progress is reposted to it unless
                    // already there.
                    if (Thread.currentThread() == MainThread.thread()) {
                        progress(flags, message)
                    } else {
                        MainThread.post(Runnable {
                            progress(flags, message)
                        })
                    }
                }
            }

            // cancelled is checked before each scan step, so abort() can stop scan() between the
            // fast and the deep pass.
            if (doFastScan) fs.performFastScan(callback)
            if (cancelled) return result
            if (doDeepScan) fs.performDeepScan(callback, if (useAggressiveDeepScan) 512 else 0, typeOrdinals)

            return result
        }
        catch (t:Throwable) {
            logError("Error", t)
            return OperationResult(false)
        }

    }

    /**
     * An out-of-range index, negative or too large, gives null instead of throwing.
     */
    fun getFile(i:Int) : FileObject? = try { foundFiles[i] } catch (e:IndexOutOfBoundsException) { null }

    fun release() {
    }

    /**
     * "  //mnt/sd " becomes "mnt/sd"; null becomes "".
     */
    fun stripLeadingSlashes(s:String?) = s?.trim()?.trimStart { it == '/' }?.trim() ?: ""

    /**
     * The folder a user picked, as a path the storage helper can write to: links such as /sdcard
     * are resolved, because the helper may not see them.
     */
    fun resolvePath(path: String): String = try { File(path).canonicalPath } catch (e: IOException) { File(path).absolutePath }

    /** The app's shared background threads. */
    val executor: ExThreadsExtension
        get() = AppContextHolder.threads

    /**
     * Tries mount volumes in path order and returns the first accessible one. If a path is not
     * accessible, it tries /storage/<last segment>, e.g. "/mnt/media_rw/sdcard1" becomes
     * "/storage/sdcard1". Returns null if nothing is accessible.
     */
    private fun findMountPoint() : File?
    {
        for (i in (0 until getMountVolumes().size))
        {
            val mount = getMountVolumes()[i].path

            if (LogUtils.DEBUG)
                logDebug("Found mount $mount", null)

            if (mount!=null)
            {
                var file = File(mount)

                if (file.isAccessible())
                {
                    if (LogUtils.DEBUG)
                        logDebug("Found mount $mount", null)
                    return file
                }

                file = File("/storage/${file.name}")

                if (file.isAccessible())
                    return file
            }
        }

        return null
    }

    /**
     * Files from a mode-1 volume go preferably to an accessible mount volume, e.g.
     * "/storage/sdcard1/Undeleter", then to external storage if the handler may write there, and
     * otherwise to "/mnt/sdcard/Undeleter". Other volumes try "/mnt/sdcard/Undeleter" first and
     * then external storage.
     */
    fun getOutputDir(f: FileObject, storageVolume: StorageVolume?): String {
        if (storageVolume != null && storageVolume.mode == 1) {
            if (getMountVolumes().isNotEmpty()) {
                val file = findMountPoint()
                if (file != null)
                    return "/${stripLeadingSlashes(file.absolutePath ?: "/mnt/sdcard")}/Undeleter"
            }

            val path = "${Environment.getExternalStorageDirectory()?.absolutePath}/Undeleter"
            if (f.storageHandler.canPossiblyWrite(path))
            {
                if (LogUtils.DEBUG)
                    logDebug("Can possibly write to $path", null)
                return "${Environment.getExternalStorageDirectory()?.absolutePath ?: "/mnt/sdcard"}/Undeleter"
            }
            return "/mnt/sdcard/Undeleter"
        }

        if (f.storageHandler.canPossiblyWrite("/mnt/sdcard/Undeleter"))
            return "/mnt/sdcard/Undeleter"

        return "${Environment.getExternalStorageDirectory()?.absolutePath ?: "/mnt/sdcard"}/Undeleter"
    }

    /**
     * Returns true when aborted before starting and also after a completed or aborted write. It
     * returns false when an exception escapes or the storage handler's write fails. If writing as
     * the app fails, the storage handler writes instead, and shouldContinue returning false stops it.
     */
    fun saveFile(fileObject: FileObject, outFile: File, abort: AtomicBoolean, progress: ProgressHolder, showPercent: Boolean = true): Boolean {

        // An abort already requested returns at once, before the progress holder is touched.
        if (abort.get()) return true

        // Resets progress to 0 with the file name; ProgressHolder is only updated on the main
        // thread.
        if (Thread.currentThread() == MainThread.thread()) {
            if (showPercent) progress.message = "0%"
            progress.update(0, AppContextHolder.getString(R.string.restoring_file, outFile.name), false)
        } else {
            MainThread.post(Runnable {
                if (showPercent) progress.message = "0%"
                progress.update(0, AppContextHolder.getString(R.string.restoring_file, outFile.name), false)
            })
        }

        try {
            if (!writeAsApp(fileObject, outFile, abort, progress, showPercent)) {
                if (LogUtils.DEBUG)
                    logDebug("Failed to write file as normal user, fallback to root", null)


                // size2 is the total that the helper's reported position is turned into a
                // percentage against.
                val count = fileObject.size2

                return fileObject.storageHandler.saveFile(fileObject, outFile.absolutePath, object : RemoteSaveListener.Stub() {
                    override fun shouldContinue(p0: Long): Boolean {
                        val p = percent(p0, count).toInt()
                        MainThread.post(Runnable { progress.updatePercent(p, showPercent) })
                        return !abort.get()
                    }

                })
            }
            return true
        }
        catch(t:Throwable)
        {
            logError("saveFile()", t)
            return false
        }
    }

    /**
     * Copies through the file's read operation in 8192-byte chunks. It returns false only if the
     * parent directory cannot be made or something throws, and true after a full copy or an abort
     * partway through, which leaves a partial file.
     */
    fun writeAsApp(fileObject: FileObject, outFile: File, abort : AtomicBoolean, progress : ProgressHolder, showPercent:Boolean) : Boolean
    {
        try {
            if (!outFile.parentFile.exists())
                if (!outFile.parentFile.mkdirs())
                    return false

            FileOutputStream(outFile).use { output ->
                fileObject.newOperation(fileObject.storageHandler).use { input ->
                    val count = fileObject.size2
                    val buffer = ByteArray(8192)

                    // Progress is posted only when the percentage changes, so a large file causes
                    // at most one post per percent step instead of one per chunk.
                    val p0 = percent(0L, count).toInt()
                    if (p0 != progress.percent())
                        MainThread.post(Runnable { progress.updatePercent(p0, showPercent) })

                    var position = 0L

                    if (!abort.get()) {
                        var n = input.read(buffer)

                        while (n >= 0) {
                            output.write(buffer, 0, n)
                            position += n.toLong()

                            // The next chunk is read before progress is computed; the posted
                            // percentage covers only the bytes already written.
                            n = input.read(buffer)
                            val p = percent(position, count).toInt()

                            if (p != progress.percent())
                                MainThread.post(Runnable { progress.updatePercent(p, showPercent) })

                            // Abort is checked after each chunk, so at most one more chunk is
                            // written after it is set.
                            if (abort.get()) break
                        }
                    }
                }
            }
            return true
        }
        catch(t:Throwable) {
            logError("Failed to save as app", t)
        }

        return false
    }


    fun mountFuseDevice(fs: FileSystemService)
    {
        // Mounts /dev/fuse at fsMountPoint, owned by the app's own uid and gid; SystemClock.sleep
        // then blocks the calling thread for 4000 ms.
        fs.mount("/dev/fuse", fsMountPoint, Process.myUid(), Process.myUid(), 0b110110110)
        SystemClock.sleep(4000)
    }

    /**
     * Ordering uses the replaceable sorter, while identity and content equality both compare
     * dateDeleted. A new sorter only affects files added afterwards, which is why
     * refreshSortedLists empties each list first.
     */
    class FileSortCallback(sorter: Comparator<FileObject>) : DispatchingCallback<FileObject>() {

        var sorter = sorter

        override fun areItemsTheSame(item1: FileObject?, item2: FileObject?) = areContentsTheSame(item1, item2)

        override fun compare(o1: FileObject?, o2: FileObject?) = sorter.compare(o1, o2)

        /**
         * Two nulls count as equal, and one null against a file does not.
         */
        override fun areContentsTheSame(oldItem: FileObject?, newItem: FileObject?) = when {
            oldItem == null && newItem == null -> true
            oldItem == null || newItem == null -> false
            else -> oldItem.dateDeleted == newItem.dateDeleted
        }

    }
}
