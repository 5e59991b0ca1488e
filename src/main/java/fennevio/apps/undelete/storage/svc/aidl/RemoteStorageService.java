/*
 * Contract of the storage service, in which every call may throw RemoteException. It lists volumes
 * and opens file systems, databases, streams, data sources and file access handles by path. It
 * also mounts, shreds files and shuts down. Several calls return interfaces from this package,
 * such as ReadableStream and ReadableSource, whose binder stubs and proxies are defined alongside.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.StorageVolume;
import tiny.root.rt.RtInterface;

public interface RemoteStorageService extends RtInterface {

    int VERSION = 1;

    /**
     * Companion holds no state, and COMPANION exposes its single instance.
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    Companion COMPANION = Companion.INSTANCE;

    StorageVolume[] getVolumes() throws RemoteException;

    FileSystemService openFileSystem(StorageVolume volume, boolean inGenericMode) throws RemoteException;

    void shutdown() throws RemoteException;

    QueryService openDatabase(String path) throws RemoteException;

    ReadableStream openStream(String path) throws RemoteException;

    int getVersion() throws RemoteException;

    ReadableSource openDataSource(String path) throws RemoteException;

    boolean mountRoot(String fileName, String externalPath, int ioBufferSize, int layer, int flags) throws RemoteException;

    void shredFile(String param) throws RemoteException;

    FileAccess openFileAccess(String path) throws RemoteException;
}
