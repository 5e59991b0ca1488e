/*
 * Wraps the FileSystemService of one opened volume for the scan screen and forwards pause, resume,
 * state and close to it. The scan state lives in the service, so isPaused asks it each time, and
 * every call can fail with RemoteException.
 */
package fennevio.apps.undelete.storage.svc.fs;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;

/**
 * The scan screen's handle on a volume the storage service opened.
 */
public class FileSystem {
    private final FileSystemService service;

    public FileSystem(FileSystemService service) {
        this.service = service;
    }

    public FileSystemService getService() {
        return service;
    }

    public void pause() throws RemoteException {
        service.pauseScan();
    }

    public void resume() throws RemoteException {
        service.resumeScan();
    }

    public boolean isPaused() throws RemoteException {
        return service.isPaused();
    }

    /**
     * Found files can be shredded where the volume's blocks can be written.
     */
    public boolean supportsShredding() throws RemoteException {
        return service.isWriteable();
    }

    public void close() throws RemoteException {
        service.close();
    }
}
