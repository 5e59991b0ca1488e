/*
 * Declares the binder contract for one opened volume. It starts, pauses, resumes and aborts the
 * fast and deep scans, which report through IScanListener. It reads and writes raw blocks, and
 * writes a found FileObject to a path while an ISaveListener follows the bytes. Every call may
 * throw RemoteException, since the app reaches it across processes.
 */
package fennevio.apps.undelete.storage;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * A volume opened by the storage service: scans, block I/O and saving found files. Served in
 * the service's process; svc.aidl.FileSystemService carries it to the app.
 */
public interface FileSystem extends IInterface
{
    void performFastScan(IScanListener listener) throws RemoteException;

    void performDeepScan(IScanListener listener, int blockStride, int[] fileTypes) throws RemoteException;

    void abortFastScan() throws RemoteException;

    void abortDeepScan() throws RemoteException;

    void pauseScan() throws RemoteException;

    void resumeScan() throws RemoteException;

    boolean isPaused() throws RemoteException;

    /**
     * readBlock fills, and writeBlock takes its data from, a buffer the caller supplies.
     */
    boolean readBlock(long blockNum, byte[] blockBuffer) throws RemoteException;

    boolean writeBlock(long blockNum, byte[] blockBuffer) throws RemoteException;

    boolean isBlockAllocated(long blockNum) throws RemoteException;

    long getBlocksCount() throws RemoteException;

    int getBlockSize() throws RemoteException;

    StorageVolume getVolume() throws RemoteException;

    boolean canPossiblyWrite(String path) throws RemoteException;

    /**
     * The listener's onProgress returning false cancels the save.
     */
    boolean saveFile(FileObject file, String path, ISaveListener listener) throws RemoteException;

    ParcelFileDescriptor openFileDescriptor(String path) throws RemoteException;

    void mount(String device, String mountPoint, int uid, int gid, int mode) throws RemoteException;

    String getMountPoint() throws RemoteException;

    boolean isWriteable() throws RemoteException;

    void flush() throws RemoteException;

    void close() throws RemoteException;
}
