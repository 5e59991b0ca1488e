/*
 * Adapts deep-scan events arriving through IScanListener into calls on a ScanCallback. Null status
 * and progress strings are passed on as empty strings, and null long arrays as empty arrays, so
 * the callback never sees those nulls. A null FileObject is refused with a NullPointerException
 * before the callback is reached.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.IScanListener;

public final class DeepScanForwarder extends IScanListener.Stub {
	final ScanCallback listener;

	DeepScanForwarder(ScanCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onStatus(int statusCode, String statusMessage) throws RemoteException {
		listener.onStatus(statusCode, statusMessage != null ? statusMessage : "");
	}

	@Override
	public void onProgress(int progress, String message) throws RemoteException {
		listener.onProgress(progress, message != null ? message : "");
	}

	@Override
	public void onFileFound(FileObject fileObject) throws RemoteException {
		if (fileObject == null) {
			throw new NullPointerException();
		}
		listener.onFound(fileObject);
	}

	@Override
	public void onFileRecovered(FileObject fileObject, int statusCode, long[] longs, int amount) throws RemoteException {
		if (fileObject == null) {
			throw new NullPointerException();
		}
		// Recovered files go to onBatch, with the status code, array and amount passed through
		// unchanged apart from the null-array substitution.
		listener.onBatch(fileObject,
			statusCode,
			longs != null ? longs : new long[0],
			amount
		);
	}

	@Override
	public void onFileSkipped(FileObject fileObject, int statusCode, long[] longs, int amount) throws RemoteException {
		if (fileObject == null) {
			throw new NullPointerException();
		}
		listener.onBatchDone(fileObject,
			statusCode,
			longs != null ? longs : new long[0],
			amount
		);
	}
}
