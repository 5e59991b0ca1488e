/*
 * Serves a readable device or disk image file as a plain run of fixed 4096-byte blocks without
 * parsing any file system. nativeOpen attaches a Device for the path, and reads go to block *
 * 4096. Every block counts as in use. Static helpers test whether a path is a block device or
 * image file, test whether it is writable, and unmount a FUSE mount point.
 */
package fennevio.apps.undelete.storage.generic;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FoundFiles;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;
import fennevio.apps.undelete.storage.fuse.FuseKernel;

import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;

public class GenericFileSystem extends ObjectHandle implements FileSystem {

    public GenericFileSystem(long hobj) {
        super(hobj);
    }

    /**
     * Returns null when the path cannot be opened.
     */
    public static GenericFileSystem open(String devicePath) {

        long newHandle = nativeOpen(devicePath);

        if(newHandle != 0) {
            return new GenericFileSystem(newHandle);
        }

        return null;
    }

    public static boolean isBlockDevice(String path) {
        return nativeIsBlockDevice(path);
    }

    public static boolean canOpenWrite(String path) {
        return nativeCanOpenWrite(path);
    }

    public static int unmount(String mountPoint) {
        return nativeUnMount(mountPoint);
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
        return 1;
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
        return false;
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

    // The native side, in Java: raw blocks of the device or disk image file.

    private static final int BLOCK_SIZE = 4096;

    private static long nativeOpen(String devicePath) {
        try {
            return attach(new Device(new File(devicePath)));
        } catch (IOException e) {
            return 0;
        }
    }

    private long nativeClose(long hObj) {
        final Device device = detach(hObj);
        if (device != null)
            device.close();
        return 0;
    }

    private long nativeGetBlockSize(long hObj) {
        return BLOCK_SIZE;
    }

    /**
     * Only whole blocks count: 10,000 bytes give 2 blocks, and the last 1,808 bytes cannot be
     * addressed; a failure to get the size gives 0.
     */
    private long nativeGetBlocksCount(long hObj) {
        try {
            return ((Device) objectOf(hObj)).size() / BLOCK_SIZE;
        } catch (IOException e) {
            return 0;
        }
    }

    private long nativeReadBlock(long hObj, long block, byte[] blockData) {
        // The bound is recomputed from the device size on each read, so a size failure rejects
        // every read.
        if (block < 0 || block >= nativeGetBlocksCount(hObj))
            return 0;
        try {
            final int n = Math.min(blockData.length, BLOCK_SIZE);
            ((Device) objectOf(hObj)).read(block * BLOCK_SIZE, blockData, 0, n);
            return n;
        } catch (IOException e) {
            return 0;
        }
    }
    private int nativeMount(long hObj, String device, String mountPoint, int uid, int gid, int mode) {
        return FoundFiles.mount(this, mountPoint);
    }

    private boolean nativeIsWriteable(long hObj) {
        return ((Device) objectOf(hObj)).writable;
    }

    /**
     * A disk image file passes as a block device.
     */
    private static boolean nativeIsBlockDevice(String devicePath) {
        try {
            final int mode = Os.stat(devicePath).st_mode;
            // Any failure of stat, such as a missing path, answers false.
            return OsConstants.S_ISBLK(mode) || OsConstants.S_ISREG(mode);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean nativeCanOpenWrite(String devicePath) {
        // Tests access with File.canWrite only; the device is not opened.
        return new File(devicePath).canWrite();
    }

    /**
     * umount2 of the FUSE mount: 0, or -EINVAL when nothing is mounted there.
     */
    private static int nativeUnMount(String path) {
        return FuseKernel.unmount(path);
    }
}
