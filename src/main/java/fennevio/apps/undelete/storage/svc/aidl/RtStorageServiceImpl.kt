/*
 * Serves storage calls over a binder stub by passing volume, database and file-system requests to
 * the wrapped IStorageService, or by wrapping a local File in an access, stream or source object.
 * mountRoot keeps at most one mounted file system, and the shared currentMountPoint marks that
 * state. shutdown unmounts that mount point before it stops the wrapped service and ends the
 * process. shredFile overwrites a file with zeros, then a single random byte value, then zeros
 * again, and deletes it.
 */
package fennevio.apps.undelete.storage.svc.aidl

import android.os.Process
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.any.AnyFileSystem
import fennevio.apps.undelete.storage.svc.IStorageService
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Random
import kotlin.math.min

class RtStorageServiceImpl(private val service: IStorageService) :
    StorageServiceRt.Stub() {

    /**
     * Set together with currentMountPoint, and only after a mount succeeds; an empty
     * currentMountPoint means nothing is mounted.
     */
    private var mountedFileSystem: AnyFileSystem? = null
    private var currentMountPoint = ""
    private val tag = "RtStorageServiceImpl"

    override fun getVersion(): Int = 1

    override fun shutdown() {
        if (currentMountPoint.isNotEmpty()) {
            AnyFileSystem.unMount(currentMountPoint)
            currentMountPoint = ""
            mountedFileSystem = null
        }

        service.shutdown()
        System.exit(0)
        Process.killProcess(Process.myPid())
    }

    override fun getVolumes(): Array<StorageVolume> = service.getVolumes().toTypedArray()

    override fun mountRoot(fs: String, mountPoint: String, deviceSizeBlocks: Int, blockSizeBytes: Int, flags: Int): Boolean {

        // Once a file system is mounted, later calls return true without checking that fs or
        // mountPoint match it.
        if (currentMountPoint.isNotEmpty()) {
            return true
        }

        val filesystem = AnyFileSystem(deviceSizeBlocks, blockSizeBytes)

        // A non-zero result from mount counts as failure and leaves both fields unchanged.
        if (0 != filesystem.mount(fs, mountPoint)) {
            return false
        }

        mountedFileSystem = filesystem
        currentMountPoint = mountPoint
        return true
    }

    override fun openFileAccess(path: String): FileAccess = LocalFileAccess(File(path))

    override fun openStream(path: String): ReadableStream = FileStreamStub(FileInputStream(File(path)))

    override fun openDataSource(path: String): ReadableSource = FileDataSource(File(path))

    override fun openDatabase(file: String): QueryService = QueryServiceStub(service.openDatabase(file))

    override fun openFileSystem(volume: StorageVolume, inGenericMode: Boolean): FileSystemService =
        FileSystemServiceBinder(service.openFileSystem(volume, inGenericMode))

    override fun shredFile(path: String) {

        // FileOutputStream truncates the file, then writes chunks of at most the buffer size until
        // fileSize bytes are written; for example, 20000 bytes with an 8192-byte buffer are
        // written as 8192, 8192 and 3616.
        fun writePass(file: File, passBuffer: ByteArray, fileSize: Long) {

            var byteCount = 0L

            FileOutputStream(file).use {
                while (byteCount < fileSize) {
                    val amountToWrite = min(passBuffer.size.toLong(), fileSize - byteCount).toInt()
                    it.write(passBuffer, 0, amountToWrite)
                    byteCount += amountToWrite
                }

                it.flush()
            }
        }

        val buffer = ByteArray(8192)
        val random = Random()
        val f = File(path)

        // A missing file throws FileNotFoundException before any pass runs.
        if (!f.exists())
            throw  FileNotFoundException()

        val fileSize = f.length()
        var passR: Int

        // Pass 1 Zero Bytes
        buffer.fill(0)
        writePass(f, buffer, fileSize)

        // Pass 2 Random Data
        buffer.fill(random.nextInt(256).toByte())

        // The whole buffer holds one random byte value repeated, not per-byte random data; the
        // value is kept for the read-back check.
        val pass2BufferFill = buffer[0]

        writePass(f, buffer, fileSize)

        // Read the file back and make sure every byte holds the random fill
        FileInputStream(f).use { fis ->
            passR = fis.read(buffer)

            if (buffer.any { it != pass2BufferFill }) {
                throw VerifyError()
            } else {
                // Reads continue until read returns 0 or -1, and any buffer that differs from the
                // fill value throws VerifyError.
                while (passR > 0) {
                    passR = fis.read(buffer)
                    if (buffer.any { it != pass2BufferFill }) {
                        throw VerifyError()
                    }
                }
            }
        }

        // Pass 3 Zero Bytes
        buffer.fill(0)
        writePass(f, buffer, fileSize)

        // A failed delete is reported as a SecurityException after all three passes have run.
        if (!f.delete())
            throw SecurityException("Can't delete this file!")
    }
}
