/*
 * Declares the block-level file system operations offered over an RtBinder link. These are fast
 * and deep scans with their abort, pause and resume controls, raw block reads and writes, volume
 * and size queries, saving a found file, and mounting, flushing and closing.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;

import tiny.root.rt.RtInterface;

public interface FileSystemService extends RtInterface {
	void performFastScan(ScanCallback listener) throws RemoteException;

	/**
	 * The binder implementation hands scanMode and typeOrdinals unchanged to the file system's
	 * deep scan.
	 */
	void performDeepScan(ScanCallback listener, int scanMode, int[] typeOrdinals) throws RemoteException;

	void abortFastScan() throws RemoteException;

	void abortDeepScan() throws RemoteException;

	void pauseScan() throws RemoteException;

	void resumeScan() throws RemoteException;

	boolean isPaused() throws RemoteException;

	boolean readBlock(long l, byte[] bytes) throws RemoteException;

	boolean writeBlock(long l, byte[] bytes) throws RemoteException;

	boolean isBlockAllocated(long l) throws RemoteException;

	boolean isWriteable() throws RemoteException;

	long getBlocksCount() throws RemoteException;

	int getBlockSize() throws RemoteException;

	StorageVolume getVolume() throws RemoteException;

	boolean canPossiblyWrite(String path) throws RemoteException;

	/**
	 * Save progress is reported through the SaveCallback, which the implementation wraps in a
	 * SaveForwarder.
	 */
	boolean saveFile(FileObject fileObject, String pathToSave, SaveCallback listener) throws RemoteException;

	void mount(String fs, String mountPoint, int readOnly, int credentialsType, int handle) throws RemoteException;

	String getMountPoint() throws RemoteException;

	void flush() throws RemoteException;

	void close() throws RemoteException;
}
