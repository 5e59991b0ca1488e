/*
 * Opens an F2FS volume, either a device or an image file, and serves it block by block through the
 * FileSystem interface. open has nativeOpen parse the superblock and pick the current checkpoint,
 * and the value attach returns becomes the handle that the other methods pass to objectOf. Reads
 * and writes go to the device at block * blockSize. A block's allocation is looked up in the
 * valid-block map of its segment's SIT entry. Mounting hands this object and the mount point to
 * FoundFiles.mount.
 */
package fennevio.apps.undelete.storage.f2;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FoundFiles;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

import java.io.File;
import java.io.IOException;

public class F2FileSystem extends ObjectHandle implements FileSystem {

    public F2FileSystem(long hobj) {
        super(hobj);
    }

    /**
     * Returns null when nativeOpen gives 0, meaning the path was unreadable or held no accepted
     * superblock, so callers must check for it.
     */
    public static F2FileSystem open(String devicePath) {

        long newHandle = nativeOpen(devicePath);

        if(newHandle != 0) {
            return new F2FileSystem(newHandle);
        }

        return null;
    }

    @Override
    public long enumBlocks(int blockType, long blocksLeft, EnumBlockListener listener) {
        return 0;
    }

    @Override
    public boolean isJournalValid() { return true; }

    public void reset() { }
    
    @Override
    public long getBlockSize() {
        return nativeGetBlockSize(handle);
    }

    @Override
    public long getBlocksCount() {
        return nativeGetBlocksCount(handle);
    }

    @Override
    public int getBlockAllocation(long blockIndex) {
        return nativeGetBlockAllocation(handle, blockIndex);
    }

    @Override
    public boolean isHealthy() {
        return true;
    }

    @Override
    public synchronized boolean readBlock(long block, byte[] blockData) {
        return nativeReadBlock(handle, block, blockData) > 0;
    }

    @Override
    public boolean writeBlock(long block, byte[] blockData) {
        return (nativeWriteBlock(handle, block, blockData) > 0);
    }

    @Override
    public boolean scanJournalForDeletedFiles(NodeFoundListener listener, InodeScanListener inodeListener) {
        return true;
    }

    @Override
    public int mount(String device, String mountPoint, int uid, int gid, int mode) {
        return nativeMount(handle, device, mountPoint, uid, gid, mode);
    }

    @Override
    public boolean isWriteable() {
        return nativeIsWriteable(handle);
    }

    @Override
    public void close() {
        nativeClose(handle);
    }

    // The native side, in Java: reads the F2FS volume's superblock and, for block validity, the
    // valid-block maps of the segment information table (SIT) that the current checkpoint names.

    private static final long F2FS_MAGIC = 0xF2F52010L;

    /**
     * Bytes per SIT entry; nativeGetBlockAllocation takes the segment's valid-block map from bytes
     * 2 to 65 of the entry.
     */
    private static final int SIT_ENTRY_SIZE = 74;

    /**
     * Geometry kept between calls: sitCopyOffset is how many blocks past sitBlkaddr the second SIT
     * copy starts, and a set bit n in sitVersionBitmap selects that copy for SIT block n.
     */
    private static final class F2 extends Device {
        int blockSize;
        long blockCount;
        int logBlocksPerSeg;
        long mainBlkaddr;
        long sitBlkaddr;
        long sitCopyOffset;
        byte[] sitVersionBitmap;

        F2(File file) throws IOException {
            super(file);
        }

        byte[] block(long block) throws IOException {
            return read(block * blockSize, blockSize);
        }
    }

    private static long nativeOpen(String devicePath) {
        // Any IOException or RuntimeException while reading or parsing ends in 0, so no handle is
        // made.
        try {
            final F2 fs = new F2(new File(devicePath));
            // The superblock starts at byte 1024; 3072 bytes are read so that the field at 0x680
            // lies inside the buffer.
            final byte[] sb = fs.read(1024, 3072);
            final long logBlockSize = u32(sb, 0x10);
            // Limiting the shift to 9..16 keeps 1 << logBlockSize inside int range.
            if (u32(sb, 0) == F2FS_MAGIC && logBlockSize >= 9 && logBlockSize <= 16) {
                fs.blockSize = 1 << logBlockSize;
                fs.blockCount = u32(sb, 0x24) | (u32(sb, 0x28) << 32);
                fs.logBlocksPerSeg = (int) u32(sb, 0x14);
                fs.sitBlkaddr = u32(sb, 0x50);
                fs.mainBlkaddr = u32(sb, 0x5C);
                // Half the value at 0x38, shifted by logBlocksPerSeg: 4 with log 9 gives (4 / 2)
                // << 9 = 1024 blocks.
                fs.sitCopyOffset = (u32(sb, 0x38) / 2) << fs.logBlocksPerSeg;
                // the checkpoint pack with the higher version is the current one
                final long cpBlkaddr = u32(sb, 0x4C);
                byte[] cp = fs.block(cpBlkaddr);
                long cpAt = cpBlkaddr;
                // The second pack starts 1 << logBlocksPerSeg blocks after the first and wins only
                // when the value built from its words at 0 and 4 is strictly greater, so a tie
                // keeps the first; cpAt follows the chosen pack.
                final byte[] cp2 = fs.block(cpBlkaddr + (1L << fs.logBlocksPerSeg));
                if (cp2.length >= 8 && u32(cp2, 0) + (u32(cp2, 4) << 32) > u32(cp, 0) + (u32(cp, 4) << 32)) {
                    cp = cp2;
                    cpAt = cpBlkaddr + (1L << fs.logBlocksPerSeg);
                }
                // Both branches copy exactly bitmapBytes bytes, padding with zeros if the source
                // is shorter.
                final int bitmapBytes = (int) u32(cp, 156);
                if (u32(sb, 0x680) > 0) // cp_payload: the SIT bitmap is in the next block
                    fs.sitVersionBitmap = java.util.Arrays.copyOf(fs.block(cpAt + 1), bitmapBytes);
                else
                    fs.sitVersionBitmap = java.util.Arrays.copyOfRange(cp, 192, 192 + bitmapBytes);
                return attach(fs);
            }
            // The superblock did not pass, so the device is closed before returning 0.
            fs.close();
        } catch (IOException | RuntimeException e) {
            // not readable: no handle
        }
        return 0;
    }

    private long nativeClose(long hObj) {
        final F2 fs = detach(hObj);
        if (fs != null)
            fs.close();
        return 0;
    }

    private long nativeGetBlockSize(long hObj) {
        return ((F2) objectOf(hObj)).blockSize;
    }

    private long nativeGetBlocksCount(long hObj) {
        return ((F2) objectOf(hObj)).blockCount;
    }

    /**
     * Blocks before the main area hold metadata and count as in use.
     */
    private int nativeGetBlockAllocation(long hObj, long blockIndex) {
        final F2 fs = objectOf(hObj);
        if (blockIndex < fs.mainBlkaddr)
            return 1;
        // Position inside the main area: with mainBlkaddr 1000 and log 9, block 62,500 gives
        // segment 61,500 >> 9 = 120 and offset 61,500 & 511 = 60.
        final long segment = (blockIndex - fs.mainBlkaddr) >> fs.logBlocksPerSeg;
        final int offset = (int) ((blockIndex - fs.mainBlkaddr) & ((1 << fs.logBlocksPerSeg) - 1));
        // Only whole entries fit in a SIT block: 4096 / 74 = 55, so segment 120 is SIT block 2,
        // entry 10, starting at byte 740.
        final int perBlock = fs.blockSize / SIT_ENTRY_SIZE;
        final long sitBlock = segment / perBlock;
        long at = fs.sitBlkaddr + sitBlock;
        // The length check keeps testBit inside the bitmap; a SIT block with no bit there is read
        // from the first copy.
        if (sitBlock / 8 < fs.sitVersionBitmap.length && testBit(fs.sitVersionBitmap, sitBlock))
            at += fs.sitCopyOffset;
        try {
            final byte[] sit = fs.block(at);
            final int entry = (int) (segment % perBlock) * SIT_ENTRY_SIZE;
            // A set bit in the 64-byte map means in use (1). A read failure also answers 1, so an
            // unreadable block is never reported free.
            return testBit(java.util.Arrays.copyOfRange(sit, entry + 2, entry + 66), offset) ? 1 : 0;
        } catch (IOException e) {
            return 1;
        }
    }

    // F2FS bitmaps keep bit 0 in the high bit of each byte
    private static boolean testBit(byte[] bitmap, long bit) {
        // Bit 10 is in byte 1 under mask 0x80 >> 2 = 0x20.
        return (bitmap[(int) (bit >> 3)] & (0x80 >> (bit & 7))) != 0;
    }

    private long nativeReadBlock(long hObj, long block, byte[] blockData) {
        final F2 fs = objectOf(hObj);
        // Blocks outside 0..blockCount-1 return 0, which readBlock turns into false.
        if (block < 0 || block >= fs.blockCount)
            return 0;
        try {
            // Fills min(buffer length, blockSize) bytes; a longer buffer keeps its tail unchanged.
            final int n = Math.min(blockData.length, fs.blockSize);
            fs.read(block * fs.blockSize, blockData, 0, n);
            return n;
        } catch (IOException e) {
            return 0;
        }
    }

    private long nativeWriteBlock(long hObj, long block, byte[] blockData) {
        final F2 fs = objectOf(hObj);
        // Returns 0 for a device without write access or for an out-of-range block.
        if (!fs.writable || block < 0 || block >= fs.blockCount)
            return 0;
        try {
            final int n = Math.min(blockData.length, fs.blockSize);
            fs.write(block * fs.blockSize, blockData, n);
            return n;
        } catch (IOException e) {
            return 0;
        }
    }
    /**
     * device, uid, gid and mode go unused; only this object and mountPoint reach FoundFiles.mount.
     */
    private int nativeMount(long hObj, String device, String mountPoint, int uid, int gid, int mode) {
        return FoundFiles.mount(this, mountPoint);
    }

    private boolean nativeIsWriteable(long hObj) {
        return ((F2) objectOf(hObj)).writable;
    }
}
