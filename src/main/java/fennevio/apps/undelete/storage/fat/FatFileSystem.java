package fennevio.apps.undelete.storage.fat;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

/**
 * FAT file system over a native handle; unlike the F2 and generic classes it enumerates blocks and
 * scans for deleted files on the native side.
 */
public class FatFileSystem extends ObjectHandle implements FileSystem {

    public FatFileSystem(long hobj) {
        super(hobj);
    }

    /**
     * Returns null, never an instance, when the native side gives a zero handle for the device
     * path.
     */
    public static FatFileSystem open(String devicePath) {

        long newHandle = nativeOpen(devicePath);

        if(newHandle != 0) {
            return new FatFileSystem(newHandle);
        }

        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void close() {
        nativeClose(handle);
    }

    @Override
    public long enumBlocks(int blockType, long blocksLeft, EnumBlockListener listener) {
        return nativeEnumBlocks(handle, blockType, blocksLeft, listener);
    }

    @Override
    public long getBlockSize() {
        return nativeGetBlockSize(handle);
    }

    @Override
    public long getBlockCount() {
        return nativeGetBlocksCount(handle);
    }

    @Override
    public int getBlockAllocation(long blockIndex) {
        return nativeGetBlockAllocation(handle, blockIndex);
    }

    /**
     * Synchronized so reads on one instance do not overlap; any nonzero native result, negative
     * included, counts as success.
     */
    @Override
    public synchronized boolean readBlock(long blockIndex, byte[] blockData) {
        return nativeReadBlock(handle, blockIndex, blockData) != 0;
    }

    /**
     * Always refuses to write; no native write is declared in this class.
     */
    @Override
    public boolean writeBlock(long blockIndex, byte[] blockData) {
        return false;
    }

    /**
     * Only the node listener is passed on; the inode listener is ignored.
     */
    @Override
    public boolean scanJournal(NodeFoundListener listener, InodeScanListener inodeListener) {
        return nativeScanJournalForDeletedFiles(handle, listener);
    }

    @Override
    public int mount(String mountPoint, String devicePath, int mountFlags, int mountOptions, int mountMode) {
        return nativeMount(handle, mountPoint, devicePath, mountFlags, mountOptions, mountMode);
    }

    @Override
    public boolean isWriteable() {
        return nativeIsWriteable(handle);
    }

    private static native long nativeOpen(String devicePath);
    private static native long nativeClose(long hObj);
    private native long nativeEnumBlocks(long hObj, int blockType, long blocksLeft, EnumBlockListener listener);

    private native long nativeGetBlockSize(long hObj);
    private native long nativeGetBlocksCount(long hObj);
    private native int nativeGetBlockAllocation(long hObj, long blockIndex);
    private native long nativeReadBlock(long hObj, long blockIndex, byte[] blockData);
    private native boolean nativeScanJournalForDeletedFiles(long hObj, NodeFoundListener listener);

    private native int nativeMount(long hObj, String mountPoint, String devicePath, int mountFlags, int mountOptions, int mountMode);
    private native boolean nativeIsWriteable(long hObj);
}
