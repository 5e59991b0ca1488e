/*
 * Lets the saving side report bytes written and hear back whether to go on.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Progress of a save, in bytes written so far. Returning false cancels the save.
 */
public interface ISaveListener extends IInterface
{
    boolean onProgress(long progress) throws RemoteException;

    /**
     * Base for listeners in the service's process.
     */
    abstract class Stub extends Binder implements ISaveListener
    {
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.ISaveListener";

        public Stub()
        {
            // attachInterface makes queryLocalInterface with this descriptor return the listener
            // itself, so a call from the same process skips parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
