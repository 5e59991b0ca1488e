/*
 * Prepares a scan of a raw device: the fast scan does nothing, and initialization fails with a
 * status when the file system reports itself unhealthy.
 */
package fennevio.apps.undelete.storage.generic;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.IScanListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

public class GenericFileSystemImpl extends FileSystemImplBase {

    public GenericFileSystemImpl(Context context, FileSystem fileSystem, StorageVolume vol) {
        super(context, fileSystem, vol);
    }

    // a generic device does no fast scan
    @Override
    public void performFastScan(IScanListener listener) throws RemoteException {
    }

    @Override
    protected boolean onInitialize(IScanListener listener) throws RemoteException {

        // Sends status 1 with the read-failure message and returns false to end initialization.
        if(!fs.isHealthy()) {
            listener.onStatus(1, getContext().getString(R.string.message_fs_failed_read));
            return false;
        }

        return true;
    }
}
