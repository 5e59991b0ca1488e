/*
 * Reads a FAT12, FAT16 or FAT32 volume directly and serves its data-area clusters as the blocks of
 * a FileSystem. nativeOpen parses the boot sector, derives the layout and FAT type, and loads the
 * first FAT into memory. attach turns that state into the handle the other methods give to
 * objectOf. The scan walks the directory tree from the root and reports each deleted file with its
 * first cluster. enumBlocks then gathers that file's clusters from the free ones that follow.
 * Everywhere here, a cluster is free when its FAT entry is 0.
 */
package fennevio.apps.undelete.storage.fat;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FoundFiles;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.FsStatus;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class FatFileSystem extends ObjectHandle implements FileSystem {

    public FatFileSystem(long hobj) {
        super(hobj);
    }

    public static FatFileSystem open(String devicePath) {

        long newHandle = nativeOpen(devicePath);

        if(newHandle != 0) {
            return new FatFileSystem(newHandle);
        }

        return null;
    }

    @Override
    public boolean isHealthy() {
        return true;
    }

    @Override
    public boolean isJournalValid() {
        return true;
    }

    public void reset() {
    }

    @Override
    public void close() {
        nativeClose(handle);
    }

    @Override
    public long enumBlocks(int inode, long size, EnumBlockListener listener) {
        return nativeEnumBlocks(handle, inode, size, listener);
    }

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
    public synchronized boolean readBlock(long blockIndex, byte[] blockData) {
        // True when any bytes were read into blockData.
        return nativeReadBlock(handle, blockIndex, blockData) != 0;
    }

    @Override
    public boolean writeBlock(long blockIndex, byte[] blockData) {
        return false;
    }

    @Override
    public boolean scanJournalForDeletedFiles(NodeFoundListener listener, InodeScanListener inodeListener) {
        return nativeScanJournalForDeletedFiles(handle, listener);
    }

    @Override
    public int mount(String device, String mountPoint, int uid, int gid, int mode) {
        return nativeMount(handle, device, mountPoint, uid, gid, mode);
    }

    @Override
    public boolean isWriteable() {
        return nativeIsWriteable(handle);
    }

    // The native side, in Java: reads the FAT12/16/32 volume itself. Block n is cluster n + 2,
    // the n-th cluster of the data area.

    private static final class Fat extends Device {
        int bytesPerSector;
        int clusterSize;
        /**
         * Number of data clusters; valid cluster numbers run from 2 to clusterCount + 1.
         */
        long clusterCount;
        int fatType;
        /**
         * Byte offset of the fixed FAT12/16 root directory; dataAt below is the byte offset of
         * cluster 2.
         */
        long rootDirAt;
        int rootDirBytes;
        long rootCluster;
        long dataAt;
        /**
         * The whole first FAT copy, read by nativeOpen and indexed by next.
         */
        byte[] fat;

        Fat(File file) throws IOException {
            super(file);
        }

        /**
         * FAT12 entries take 1.5 bytes: cluster 2 reads 16 bits at byte 3 and keeps the low 12,
         * odd cluster 3 reads at byte 4 and keeps the high 12. FAT16 uses 2 bytes per entry, FAT32
         * 4 bytes with the top 4 bits masked off.
         */
        long next(long cluster) {
            if (fatType == 12) {
                final int v = u16(fat, (int) (cluster + cluster / 2));
                return (cluster & 1) != 0 ? v >> 4 : v & 0xFFF;
            }
            return fatType == 16 ? u16(fat, (int) (cluster * 2)) : u32(fat, (int) (cluster * 4)) & 0x0FFFFFFF;
        }

        boolean isCluster(long cluster) {
            return cluster >= 2 && cluster < clusterCount + 2;
        }

        /**
         * Any next value outside the cluster range ends the chain, such as 0 or an end-of-chain
         * mark, and the clusterCount limit stops a chain that loops.
         */
        byte[] readChain(long cluster) throws IOException {
            final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (long n = 0; isCluster(cluster) && n < clusterCount; n++) {
                out.write(read(dataAt + (cluster - 2) * clusterSize, clusterSize));
                cluster = next(cluster);
            }
            return out.toByteArray();
        }

        /**
         * Reports the deleted (0xE5) entries of a directory and walks the live directories below
         * it. A long name is taken from the entries right before the short one when they carry
         * the same checksum.
         */
        void scanDirectory(byte[] dir, String path, NodeFoundListener listener, Set<Long> seen) throws IOException {
            String longName = null;
            boolean longDeleted = false;
            int longSum = -1;
            // Entries are 32 bytes; a first byte of 0 marks the end of used entries, so the scan
            // stops there.
            for (int pos = 0; pos + 32 <= dir.length; pos += 32) {
                final int first = u8(dir, pos);
                final int attr = u8(dir, pos + 11);
                if (first == 0)
                    break;
                // Long-name parts come before their short entry, last part first, so each part is
                // prepended; a change of checksum or of deleted state drops the parts collected so
                // far.
                if (attr == 0x0F) {
                    final int sum = u8(dir, pos + 13);
                    if (sum != longSum || longDeleted != (first == 0xE5))
                        longName = "";
                    longName = longNamePart(dir, pos) + (longName != null ? longName : "");
                    longSum = sum;
                    longDeleted = first == 0xE5;
                    continue;
                }
                final boolean deleted = first == 0xE5;
                String name = shortName(dir, pos, deleted);
                // A deleted entry's stored first byte is 0xE5, which checksum includes, so for
                // deleted entries only the deleted state has to match.
                if (longName != null && longDeleted == deleted && (deleted || checksum(dir, pos) == longSum))
                    name = longName;
                longName = null;
                longSum = -1;
                // Volume-label entries are skipped, after the long-name state has already been
                // reset.
                if ((attr & 0x08) != 0)
                    continue;
                // The high 16 bits at byte 20 count only on FAT32.
                final long cluster = u16(dir, pos + 26) | (fatType == 32 ? (long) u16(dir, pos + 20) << 16 : 0);
                final long size = u32(dir, pos + 28);
                if (deleted && (attr & 0x10) == 0) {
                    // Only the first cluster's FAT entry decides Success or Overwritten; the block
                    // count rounds up, so 5000 bytes with 4096-byte clusters gives 2.
                    final boolean free = isCluster(cluster) && next(cluster) == 0;
                    listener.onNodeFound((int) cluster, name, path + "/" + name,
                            (free ? FsStatus.Success : FsStatus.Overwritten).ordinal(),
                            (int) ((size + clusterSize - 1) / clusterSize), size);
                } else if (!deleted && (attr & 0x10) != 0 && !name.equals(".") && !name.equals("..")
                        && isCluster(cluster) && seen.add(cluster)) {
                    scanDirectory(readChain(cluster), path + "/" + name, listener, seen);
                }
            }
        }

        private static String longNamePart(byte[] dir, int pos) {
            final StringBuilder sb = new StringBuilder();
            // The 13 UTF-16 units of one long-name entry sit at these offsets; a 0 unit ends the
            // name early.
            for (int off : new int[]{1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30}) {
                final int c = u16(dir, pos + off);
                if (c == 0)
                    break;
                sb.append((char) c);
            }
            return sb.toString();
        }

        private static String shortName(byte[] dir, int pos, boolean deleted) {
            final byte[] b = java.util.Arrays.copyOfRange(dir, pos, pos + 11);
            // A deleted entry's first byte becomes '_'; a stored 0x05 stands for a first byte of
            // 0xE5 and is mapped back.
            b[0] = deleted ? (byte) '_' : (b[0] == 0x05 ? (byte) 0xE5 : b[0]);
            String base = new String(b, 0, 8, StandardCharsets.ISO_8859_1).trim();
            String ext = new String(b, 8, 3, StandardCharsets.ISO_8859_1).trim();
            // Flags in byte 12 lower the case: 0x08 for the base, 0x10 for the extension, so
            // README  TXT with 0x10 set gives README.txt.
            if ((u8(dir, pos + 12) & 0x08) != 0)
                base = base.toLowerCase();
            if ((u8(dir, pos + 12) & 0x10) != 0)
                ext = ext.toLowerCase();
            return ext.isEmpty() ? base : base + "." + ext;
        }

        private static int checksum(byte[] dir, int pos) {
            int sum = 0;
            for (int i = 0; i < 11; i++)
                sum = (((sum & 1) << 7) + (sum >> 1) + u8(dir, pos + i)) & 0xFF;
            return sum;
        }
    }

    private static long nativeOpen(String devicePath) {
        try {
            final Fat fs = new Fat(new File(devicePath));
            final byte[] boot = fs.read(0, 512);
            final int bps = u16(boot, 11);
            final int spc = u8(boot, 13);
            final int reserved = u16(boot, 14);
            final int fats = u8(boot, 16);
            final int rootEntries = u16(boot, 17);
            // A 16-bit count of 0 means the value is in the 32-bit field instead.
            final long sectors = u16(boot, 19) != 0 ? u16(boot, 19) : u32(boot, 32);
            final long fatSectors = u16(boot, 22) != 0 ? u16(boot, 22) : u32(boot, 36);
            // The sector size must be a power of two from 512 to 4096, sectors per cluster a power
            // of two, and the reserved, FAT and FAT-size counts non-zero, so the divisions below
            // never divide by zero.
            if (u16(boot, 510) == 0xAA55 && bps >= 512 && bps <= 4096 && Integer.bitCount(bps) == 1
                    && spc > 0 && Integer.bitCount(spc) == 1 && reserved > 0 && fats > 0 && fatSectors > 0) {
                fs.bytesPerSector = bps;
                fs.clusterSize = bps * spc;
                // Example: 512-byte sectors, 8 per cluster, 32 reserved, 2 FATs of 1000 sectors
                // and no root entries give rootDirAt (32 + 2000) * 512 = 1,040,384, the same
                // dataAt, and clusterSize 4096.
                fs.rootDirAt = (reserved + fats * fatSectors) * bps;
                fs.rootDirBytes = rootEntries * 32;
                fs.dataAt = fs.rootDirAt + ((fs.rootDirBytes + bps - 1) / bps) * bps;
                fs.clusterCount = (sectors * bps - fs.dataAt) / fs.clusterSize;
                // The FAT type follows from the cluster count alone.
                fs.fatType = fs.clusterCount < 4085 ? 12 : (fs.clusterCount < 65525 ? 16 : 32);
                fs.rootCluster = u32(boot, 44);
                // A volume with no data clusters gets no handle.
                if (fs.clusterCount > 0) {
                    fs.fat = fs.read((long) reserved * bps, (int) (fatSectors * bps));
                    return attach(fs);
                }
            }
            fs.close();
        } catch (IOException e) {
            // not readable: no handle
        }
        return 0;
    }

    private static long nativeClose(long hObj) {
        final Fat fs = detach(hObj);
        if (fs != null)
            fs.close();
        return 0;
    }

    /**
     * The chain of a deleted file is cleared, so its clusters are taken as the free ones from the
     * first cluster on, enough for the bytes left.
     */
    private long nativeEnumBlocks(long hObj, int firstCluster, long size, EnumBlockListener listener) {
        final Fat fs = objectOf(hObj);
        // At least one cluster is sought even for size 0. With 10000 bytes and 4096-byte clusters,
        // 3 are needed: if cluster 100 is free, 101 used, and 102 and 103 free, blocks 98, 100 and
        // 101 are reported as parts 0, 1 and 2.
        final long needed = Math.max(1, (size + fs.clusterSize - 1) / fs.clusterSize);
        long n = 0;
        for (long cluster = firstCluster; n < needed && fs.isCluster(cluster); cluster++) {
            if (fs.next(cluster) == 0)
                listener.onEnumBlock(cluster - 2, n++);
        }
        // The count found, less than needed when the cluster range runs out first.
        return n;
    }

    private long nativeGetBlockSize(long hObj) {
        return ((Fat) objectOf(hObj)).clusterSize;
    }

    private long nativeGetBlocksCount(long hObj) {
        return ((Fat) objectOf(hObj)).clusterCount;
    }

    private int nativeGetBlockAllocation(long hObj, long blockIndex) {
        final Fat fs = objectOf(hObj);
        // Block n is cluster n + 2; it is free (0) only when in range with a FAT entry of 0, and
        // anything else counts as in use.
        return fs.isCluster(blockIndex + 2) && fs.next(blockIndex + 2) == 0 ? 0 : 1;
    }

    /**
     * Returns the bytes read, 0 when the block cannot be read.
     */
    private long nativeReadBlock(long hObj, long blockIndex, byte[] blockData) {
        final Fat fs = objectOf(hObj);
        if (blockIndex < 0 || blockIndex >= fs.clusterCount)
            return 0;
        try {
            final int n = Math.min(blockData.length, fs.clusterSize);
            // Block n starts n clusters past dataAt.
            fs.read(fs.dataAt + blockIndex * fs.clusterSize, blockData, 0, n);
            return n;
        } catch (IOException e) {
            return 0;
        }
    }

    private boolean nativeScanJournalForDeletedFiles(long hObj, NodeFoundListener listener) {
        final Fat fs = objectOf(hObj);
        try {
            // FAT32 keeps its root as a chain from rootCluster, FAT12/16 in the fixed region; each
            // scan gets a new seen set. An IOException returns false, and nodes already reported
            // stay reported.
            final byte[] root = fs.fatType == 32 ? fs.readChain(fs.rootCluster) : fs.read(fs.rootDirAt, fs.rootDirBytes);
            fs.scanDirectory(root, "", listener, new HashSet<Long>());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Only this object and mountPoint reach FoundFiles.mount; the other arguments go unused.
     */
    private int nativeMount(long hObj, String device, String mountPoint, int uid, int gid, int mode) {
        return FoundFiles.mount(this, mountPoint);
    }

    private boolean nativeIsWriteable(long hObj) {
        return ((Fat) objectOf(hObj)).writable;
    }
}
