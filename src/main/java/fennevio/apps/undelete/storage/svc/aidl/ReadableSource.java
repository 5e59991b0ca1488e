/*
 * Random-access byte source contract used by the data source binders: positioned reads, total size
 * and close.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

public interface ReadableSource extends RtInterface {

    int readAt(long position, byte[] buffer, int offset, int length) throws RemoteException;

    long size() throws RemoteException;

    void close() throws RemoteException;
}
