/*
 * Receiver of scan events: status codes and progress values with messages, single found files, and
 * batches or batch completions that carry inode arrays and a depth.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import tiny.root.rt.RtInterface;

public interface ScanCallback extends RtInterface {

    void onStatus(int code, String msg) throws RemoteException;

    void onFound(FileObject file) throws RemoteException;

    void onBatch(FileObject file, int flags, long[] inodes, int depth) throws RemoteException;

    void onProgress(int progress, String msg) throws RemoteException;

    void onBatchDone(FileObject parent, int total, long[] inodes, int depth) throws RemoteException;
}
