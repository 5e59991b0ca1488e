/*
 * Adapts ISaveListener progress reports to a SaveCallback, returning its shouldContinue answer
 * unchanged for each progress value.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.ISaveListener;

public final class SaveForwarder extends ISaveListener.Stub {
	final SaveCallback listener;

	SaveForwarder(SaveCallback listener) {
		this.listener = listener;
	}

	@Override
	public boolean onProgress(long progress) throws RemoteException {
		return listener.shouldContinue(progress);
	}
}
