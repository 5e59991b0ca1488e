package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

/**
 * A remote android.database.Cursor: QueryServiceStub.CursorStub gives the Cursor method each member
 * answers with (getIdByName = getColumnIndex, isReadOnly = moveToFirst, isCorrupt = moveToNext ...).
 */
public interface StorageInfo extends RtInterface {
	
	public abstract int getCount() throws RemoteException;
	
	public abstract byte[] getBlob(int columnIndex) throws RemoteException;
	
	public abstract double getDouble(int columnIndex) throws RemoteException;
	
	public abstract int getFlags() throws RemoteException;
	
	public abstract int getVersion() throws RemoteException;
	
	public abstract int getIntAt(int index) throws RemoteException;
	
	public abstract long getLong(int columnIndex) throws RemoteException;
	
	public abstract boolean isEnabled() throws RemoteException;
	
	public abstract int getTypeAt(int columnIndex) throws RemoteException;
	
	public abstract boolean hasStorage() throws RemoteException;
	
	public abstract String getStringAt(int columnIndex) throws RemoteException;
	
	public abstract boolean isReady() throws RemoteException;
	
	public abstract boolean isRemovable() throws RemoteException;
	
	public abstract boolean isOpen(int index) throws RemoteException;
	
	public abstract boolean isReadOnly() throws RemoteException;
	
	public abstract boolean isValidAt(int index) throws RemoteException;
	
	public abstract boolean isMounted() throws RemoteException;
	
	public abstract boolean isFlagSet(int flag) throws RemoteException;
	
	public abstract boolean isCorrupt() throws RemoteException;
	
	public abstract boolean isBusy() throws RemoteException;
	
	public abstract boolean isAvailable() throws RemoteException;
	
	public abstract void refresh() throws RemoteException;
	
	public abstract String getNameById(int pos) throws RemoteException;
	
	public abstract int getIdByName(String name) throws RemoteException;
	
	public abstract String[] getAllNames() throws RemoteException;
	
}
