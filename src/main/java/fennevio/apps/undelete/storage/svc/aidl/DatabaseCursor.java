/*
 * Carries a database cursor across processes. Each method is one remote call and answers as
 * android.database.Cursor does, and a failed call throws RemoteException instead.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

/**
 * A remote android.database.Cursor: each member answers with the Cursor method of the same name
 * (QueryServiceStub.CursorStub).
 */
public interface DatabaseCursor extends RtInterface {
	
	public abstract int getCount() throws RemoteException;
	
	public abstract byte[] getBlob(int columnIndex) throws RemoteException;
	
	public abstract double getDouble(int columnIndex) throws RemoteException;
	
	/**
	 * A fresh cursor sits at position -1. On 3 rows, moveToNext gives rows 0, 1 and 2; a fourth
	 * call returns false and leaves isAfterLast true.
	 */
	public abstract int getPosition() throws RemoteException;
	
	public abstract int getColumnCount() throws RemoteException;
	
	public abstract int getInt(int columnIndex) throws RemoteException;
	
	public abstract long getLong(int columnIndex) throws RemoteException;
	
	public abstract boolean isAfterLast() throws RemoteException;
	
	/**
	 * The type is one of Cursor's FIELD_TYPE constants.
	 */
	public abstract int getType(int columnIndex) throws RemoteException;
	
	public abstract boolean isBeforeFirst() throws RemoteException;
	
	public abstract String getString(int columnIndex) throws RemoteException;
	
	public abstract boolean isFirst() throws RemoteException;
	
	public abstract boolean isLast() throws RemoteException;
	
	/**
	 * Only positions 0 to getCount() - 1 return true.
	 */
	public abstract boolean moveToPosition(int position) throws RemoteException;
	
	public abstract boolean moveToFirst() throws RemoteException;
	
	public abstract boolean isNull(int columnIndex) throws RemoteException;
	
	public abstract boolean moveToLast() throws RemoteException;
	
	public abstract boolean move(int offset) throws RemoteException;
	
	public abstract boolean moveToNext() throws RemoteException;
	
	public abstract boolean moveToPrevious() throws RemoteException;
	
	public abstract boolean isClosed() throws RemoteException;
	
	public abstract void close() throws RemoteException;
	
	public abstract String getColumnName(int columnIndex) throws RemoteException;
	
	/**
	 * A name that matches no column gives -1.
	 */
	public abstract int getColumnIndex(String columnName) throws RemoteException;
	
	public abstract String[] getColumnNames() throws RemoteException;
	
}
