/*
 * Serves one FileSystem over the binder interface: every call is delegated straight to the wrapped
 * file system and its result returned unchanged. The only extra work is on the callback paths,
 * where the caller's ScanCallback or SaveCallback is wrapped in a forwarder stub so the file
 * system receives the listener interfaces it expects. The FileSystem is fixed at construction and
 * shared by all calls, so scan controls such as pauseScan or abortDeepScan act on that same
 * object.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageVolume;

public final class FileSystemServiceBinder extends FileSystemServiceRt.FileSystemHolderStub {
	private final FileSystem fileSystem;

	public FileSystemServiceBinder(FileSystem fs) {
		this.fileSystem = fs;
	}

	@Override
	public void abortFastScan() throws RemoteException {
		fileSystem.abortFastScan();
	}

	@Override
	public void abortDeepScan() throws RemoteException {
		fileSystem.abortDeepScan();
	}

	@Override
	public void pauseScan() throws RemoteException {
		fileSystem.pauseScan();
	}

	@Override
	public void resumeScan() throws RemoteException {
		fileSystem.resumeScan();
	}

	@Override
	public boolean isPaused() throws RemoteException {
		return fileSystem.isPaused();
	}

	@Override
	public boolean readBlock(long addr, byte[] buffer) throws RemoteException {
		return fileSystem.readBlock(addr, buffer);
	}

	@Override
	public boolean writeBlock(long addr, byte[] buffer) throws RemoteException {
		return fileSystem.writeBlock(addr, buffer);
	}

	@Override
	public boolean isBlockAllocated(long addr) throws RemoteException {
		return fileSystem.isBlockAllocated(addr);
	}

	@Override
	public boolean isWriteable() throws RemoteException {
		return fileSystem.isWriteable();
	}

	@Override
	public long getBlocksCount() throws RemoteException {
		return fileSystem.getBlocksCount();
	}

	@Override
	public int getBlockSize() throws RemoteException {
		return fileSystem.getBlockSize();
	}

	@Override
	public StorageVolume getVolume() throws RemoteException {
		StorageVolume volume = fileSystem.getVolume();
		return volume;
	}

	@Override
	public boolean canPossiblyWrite(String targetPath) throws RemoteException {
		return fileSystem.canPossiblyWrite(targetPath);
	}

	@Override
	public boolean saveFile(FileObject fileObject, String filePath, SaveCallback listener) throws RemoteException {
		// A new SaveForwarder is made for each save, so each save reports progress to its own
		// callback.
		return fileSystem.saveFile(fileObject, filePath, new SaveForwarder(listener));
	}

	@Override
	public void mount(String fstype, String target, int readOnly, int credentialsType, int handle) throws RemoteException {
		fileSystem.mount(fstype, target, readOnly, credentialsType, handle);
	}

	@Override
	public String getMountPoint() throws RemoteException {
		String mountPoint = fileSystem.getMountPoint();
		return mountPoint;
	}

	@Override
	public void flush() throws RemoteException {
		fileSystem.flush();
	}

	@Override
	public void close() throws RemoteException {
		fileSystem.close();
	}

	@Override
	public void performFastScan(ScanCallback listener) throws RemoteException {
		// Fast and deep scans use separate forwarder classes; each call makes a fresh one bound to
		// the given callback.
		fileSystem.performFastScan(new FastScanForwarder(listener));
	}

	@Override
	public void performDeepScan(ScanCallback listener, int initMode, int[] typeOrdinals) throws RemoteException {
		// initMode arrives as the interface's scanMode and is passed on unchanged along with
		// typeOrdinals.
		fileSystem.performDeepScan(new DeepScanForwarder(listener), initMode, typeOrdinals);
	}
}
