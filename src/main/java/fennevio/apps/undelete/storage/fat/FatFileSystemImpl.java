/*
 * Prepares a scan of a FAT volume; onInitialize accepts it with no check and no status report.
 */
package fennevio.apps.undelete.storage.fat;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.IScanListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

public class FatFileSystemImpl extends FileSystemImplBase {

    public FatFileSystemImpl(Context context, FileSystem fileSystem, StorageVolume vol) {
        super(context, fileSystem, vol);
    }

    @Override
    protected boolean onInitialize(IScanListener listener) throws RemoteException {
        return true;
    }
}
