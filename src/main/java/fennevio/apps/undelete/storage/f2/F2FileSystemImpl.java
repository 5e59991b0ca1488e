/*
 * Prepares a scan of an F2FS volume and stops initialization when the file system reports itself
 * unhealthy.
 */
package fennevio.apps.undelete.storage.f2;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.IScanListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

public class F2FileSystemImpl extends FileSystemImplBase {

    public F2FileSystemImpl(Context context, FileSystem fileSystem, StorageVolume vol) {
        super(context, fileSystem, vol);
    }

    @Override
    protected boolean onInitialize(IScanListener listener) throws RemoteException {

        // Sends status 1 with the read-failure message and returns false, so initialization does
        // not succeed.
        if(!fs.isHealthy()) {
            listener.onStatus(1, getContext().getString(R.string.message_fs_failed_read));
            return false;
        }

        return true;
    }
}
