/*
 * Overwrites each block that a deleted file's index mapper reports, using random bytes written
 * through the FileSystemService, and then lets the file through. Any FileObject other than the two
 * scan kinds passes untouched.
 */
package fennevio.apps.undelete.util

import fennevio.apps.undelete.storage.DeepScanFileObject
import fennevio.apps.undelete.storage.FastScanFileObject
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService
import java.util.Random

/**
 * The shred scan's step for each deleted file the scan finds: the file's data blocks on the
 * volume are overwritten three times with random bytes, as ShredWizard does for selected files,
 * so what was deleted can no longer be recovered. The file is passed on to the results.
 */
class FsTrasher(private val fs: FileSystemService) : (FileObject) -> Boolean {
    private val random = Random()

    override fun invoke(file: FileObject): Boolean {
        val mapper = when (file) {
            is FastScanFileObject -> file.indexMapper
            is DeepScanFileObject -> file.indexMapper
            else -> return true
        }
        val buffer = ByteArray(fs.blockSize)
        // Rounds up to whole blocks: a 10000-byte file with 4096-byte blocks gives (10000 + 4095)
        // / 4096 = 3, so the last partial block is overwritten in full.
        val blocks = (file.size2 + buffer.size - 1) / buffer.size
        for (i in 0 until blocks) {
            val block = mapper.mapIndex(i)
            // A negative block ends the loop, so later indexes are not written.
            if (block < 0) break
            repeat(3) {
                random.nextBytes(buffer)
                fs.writeBlock(block, buffer)
            }
        }
        fs.flush()
        return true
    }
}
