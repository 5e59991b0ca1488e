package fennevio.apps.undelete.storage.generic;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

/**
 * File system with raw block reads only; block enumeration, journal scanning and writing do
 * nothing here.
 */
public class GenericFileSystem extends ObjectHandle implements FileSystem {

    public GenericFileSystem(long hobj) {
        super(hobj);
    }

    public static GenericFileSystem open(String devicePath) {

        long newHandle = nativeOpen(devicePath);

        if(newHandle != 0) {
            return new GenericFileSystem(newHandle);
        }

        return null;
    }

    /**
     * Static helpers that work on a path without opening a handle.
     */
    public static boolean isBlockDevice(String path) {
        return nativeIsBlockDevice(path);
    }

    public static boolean canOpenWrite(String path) {
        return nativeCanOpenWrite(path);
    }

    /**
     * The returned int comes straight from the native side.
     */
    public static int unmount(String mountPoint) {
        return nativeUnMount(mountPoint);
    }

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

    /**
     * Every block is reported as allocated, whatever the index.
     */
    @Override
    public int getBlockAllocation(long blockIndex) {
        return 1;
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

    @Override
    public boolean writeBlock(long block, byte[] blockData) {
        return false;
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

    private native long nativeReadBlock(long hObj, long block, byte[] blockData);

    private native int nativeMount(long hObj, String mountPoint, String devicePath, int mountFlags, int mountOptions, int mountMode);
    private native boolean nativeIsWriteable(long hObj);

    private static native boolean nativeIsBlockDevice(String devicePath);
    private static native boolean nativeCanOpenWrite(String devicePath);
    private static native int nativeUnMount(String path);
}
