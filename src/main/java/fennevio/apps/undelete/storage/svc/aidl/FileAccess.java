/*
 * Declares the file operations a remote file handle offers: presence and readability checks, path
 * lookup, and copying with ownership.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

public interface FileAccess extends RtInterface {

	boolean exists() throws RemoteException;

	boolean copyTo(String newPath, int uid, int gid) throws RemoteException;

	boolean canRead() throws RemoteException;

	String getAbsolutePath() throws RemoteException;
}
