package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.StorageVolume;
import tiny.root.rt.RtInterface;

/**
 * Every method may throw RemoteException.
 */
public interface RemoteStorageService extends RtInterface {

    int VERSION = 1;

    /**
     * Holds no state. COMPANION always refers to the single instance created here.
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    Companion COMPANION = Companion.INSTANCE;

    StorageVolume[] getVolumes() throws RemoteException;

    FileSystemService scanVolume(StorageVolume volume, boolean useRoot) throws RemoteException;

    void cancel() throws RemoteException;

    QueryService openFolder(String path) throws RemoteException;

    FileList listFolder(String path) throws RemoteException;

    int getCount() throws RemoteException;

    ReadableSource listFiles(String path) throws RemoteException;

    boolean copyFile(String fileName, String externalPath, int ioBufferSize, int layer, int flags) throws RemoteException;

    void deleteFile(String param) throws RemoteException;

    FileAccess getFolder(String path) throws RemoteException;
}
