/*
 * Callback that receives a transferred count and answers with a boolean.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

public interface SaveCallback extends RtInterface {
    boolean shouldContinue(long transferred) throws RemoteException;
}
