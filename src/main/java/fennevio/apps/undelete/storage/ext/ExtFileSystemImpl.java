/*
 * Plugs an ext file system into the shared base: initialization succeeds only when the file system
 * reports itself healthy. Otherwise the listener gets status 1 with the read-failure message and
 * initialization returns false.
 */
package fennevio.apps.undelete.storage.ext;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.IScanListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

public class ExtFileSystemImpl extends FileSystemImplBase
{
	public ExtFileSystemImpl(Context context, FileSystem fileSystem, StorageVolume volume)
	{
		super(context, fileSystem, volume);
	}

	@Override
	protected boolean onInitialize(IScanListener listener) throws RemoteException
	{
		if (!fs.isHealthy())
		{
			listener.onStatus(1, getContext().getString(R.string.message_fs_failed_read));
			return false;
		}

		return true;

	}
}
