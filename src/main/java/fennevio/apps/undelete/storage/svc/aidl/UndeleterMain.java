/*
 * Starts the root process by setting the log tag and level and loading the native libraries, then
 * hands control to SystemServiceRunner. The runner uses the hooks defined here to name the
 * service, create an instance for each caller, and reach a running copy through StorageServiceRt
 * to read its version or shut it down.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.content.Context;

import tiny.lib.log.LogUtils;
import tiny.lib.root.ServiceInstance;
import tiny.lib.root.SystemServiceRunner;
import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

/**
 * Entry point of the root process: loads the native libraries and hosts the storage service.
 */
public final class UndeleterMain extends SystemServiceRunner {
	
	@Override
	public boolean onMain(String[] args) {
		
		LogUtils.defaultTag = "Undeleter";
		LogUtils.setLevel(20) ;
		LogUtils.debug(LogUtils.defaultTag, "Loading libraries...");
		// All native libraries are loaded before super.onMain runs, so they are already present
		// when the service starts.
		loadLibrary("ext2_uuid_c");
		loadLibrary("ext2_blkid_c");
		loadLibrary("ext2_e2p_c");
		loadLibrary("ext2_com_err_c");
		loadLibrary("ext2fs_c");
		loadLibrary("diskio") ;
		
		return super.onMain(args) ;
	}
	
	@Override
	protected String getServiceName() {
		return "undeleter.storage" ;
	}
	
	@Override
	protected ServiceInstance createService(Context context, int callingUid) {
		// Every caller gets a connection built from the given context, the package context and
		// that caller's uid.
		return new StorageServiceConnection(context, getPackageContext(), callingUid);
	}
	
	protected int getVersion(RemoteStorageService service) {
		try {
			if (service == null) {
				throw new NullPointerException();
			}
			return service.getVersion() ;
		} catch (Exception e) {
			// Any failure, whether a null service or a failed remote call, is reported as version
			// 0.
			return 0;
		}
	}
	
	protected void shutdown(RemoteStorageService service) {
		try {
			if (service == null) {
				throw new NullPointerException();
			}
			// Failures are swallowed, so stopping a missing or unresponsive service is silently a
			// no-op.
			service.shutdown();
		} catch (Exception e) {
		}
	}
	
	protected RemoteStorageService getService(RtBinder service) {
		if (service == null) {
			throw new NullPointerException();
		}
		// A null binder, or a null result from asInterface, throws NullPointerException instead of
		// returning null.
		StorageServiceRt storageService = StorageServiceRt.Stub.asInterface(service);
		if (storageService == null) {
			throw new NullPointerException();
		}
		return storageService ;
	}
	
	@Override
	public int getServiceVersion(RtInterface service) {
		return getVersion((RemoteStorageService) service) ;
	}
	
	@Override
	public void killService(RtInterface service) {
		shutdown((RemoteStorageService) service) ;
	}
	
	@Override
	public RtInterface obtainBinder(RtBinder service) {
		return getService(service);
	}

}
