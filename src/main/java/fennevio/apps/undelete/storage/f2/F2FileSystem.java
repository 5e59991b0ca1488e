package fennevio.apps.undelete.storage.f2;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

/**
 * File system bound to a native handle; every instance method passes that handle to the native
 * side, so it must stay open until close.
 */
public class F2FileSystem extends ObjectHandle implements FileSystem {

    public F2FileSystem(long hobj) {
        super(hobj);
    }

    /**
     * Returns null, never an instance, when the native side gives a zero handle for the device
     * path.
     */
    public static F2FileSystem open(String devicePath) {

        long newHandle = nativeOpen(devicePath);

        if(newHandle != 0) {
            return new F2FileSystem(newHandle);
        }

        return null;
    }

    /**
     * Enumerates nothing and reports 0, and the listener is never called.
     */
    @Override
    public long enumBlocks(int blockType, long blocksLeft, EnumBlockListener listener) {
        return 0;
    }

    @Override
    public boolean isValid() { return true; }

    @Override
    public void reset() { }
    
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

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Synchronized so reads on one instance do not overlap; only a positive native result counts
     * as success.
     */
    @Override
    public synchronized boolean readBlock(long block, byte[] blockData) {
        return nativeReadBlock(handle, block, blockData) > 0;
    }

    /**
     * Only a positive native result counts as a successful write.
     */
    @Override
    public boolean writeBlock(long block, byte[] blockData) {
        return (nativeWriteBlock(handle, block, blockData) > 0);
    }

    /**
     * Reports success without scanning or calling either listener.
     */
    @Override
    public boolean scanJournal(NodeFoundListener listener, InodeScanListener inodeListener) {
        return true;
    }

    @Override
    public int mount(String mountPoint, String devicePath, int mountFlags, int mountOptions, int mountMode) {
        return nativeMount(handle, mountPoint, devicePath, mountFlags, mountOptions, mountMode);
    }

    @Override
    public boolean isWriteable() {
        return nativeIsWriteable(handle);
    }

    @Override
    public void close() {
        nativeClose(handle);
    }

    private static native long nativeOpen(String devicePath);

    private native long nativeClose(long hObj);

    private native long nativeGetBlockSize(long hObj);
    private native long nativeGetBlocksCount(long hObj);
    private native int nativeGetBlockAllocation(long hObj, long blockIndex);

    private native long nativeReadBlock(long hObj, long block, byte[] blockData);
    private native long nativeWriteBlock(long hObj, long block, byte[] blockData);

    private native int nativeMount(long hObj, String mountPoint, String devicePath, int mountFlags, int mountOptions, int mountMode);
    private native boolean nativeIsWriteable(long hObj);
}
