/*
 * Gives the service-side FileSystem implementations a Binder identity. The constructor attaches
 * this object under the FileSystem descriptor, so queryLocalInterface in the same process returns
 * it directly.
 */
package fennevio.apps.undelete.storage.service;

import android.os.Binder;
import android.os.IBinder;

import fennevio.apps.undelete.storage.FileSystem;

/**
 * Binder base of the service-side file systems. They are used in the service's own process;
 * svc.aidl.FileSystemServiceBinder carries them across.
 */
public abstract class FileSystemServiceStub extends Binder implements FileSystem
{
    private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.FileSystem";

    public FileSystemServiceStub()
    {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }
}
