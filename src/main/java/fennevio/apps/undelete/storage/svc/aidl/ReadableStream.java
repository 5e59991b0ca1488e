/*
 * A remote input stream served by the storage service, where every call crosses processes and can
 * fail with RemoteException. Besides sequential reads it offers seek, reset, flags and an end
 * test, which ParcelStreams' InputStream does not use.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

/**
 * An input stream served by the storage service (RemoteInputStream is its binder form).
 */
public interface ReadableStream extends RtInterface {

    int available() throws RemoteException;

    int read(byte[] buffer) throws RemoteException;

    /**
     * Reads up to size bytes into buffer at offset, like InputStream.read(byte[], int, int).
     */
    int readAt(byte[] buffer, int offset, int size) throws RemoteException;

    void close() throws RemoteException;

    long skip(long count) throws RemoteException;

    int getFlags() throws RemoteException;

    void seek(int position) throws RemoteException;

    void reset() throws RemoteException;

    boolean isEof() throws RemoteException;
}
