/*
 * Runs on the root side and answers binder calls that list mounted block-device volumes and open
 * one through a file system driver. The same binder also opens SQLite files read-only, copies
 * files and hands them to the caller, changes app-op modes and answers simple path queries. onBind
 * creates a StorageBinder for each bind. Each binder method reaches this outer instance for two
 * things: serviceContext, which supplies string resources and is passed to every driver
 * implementation, and unmountPath, which shutdown unmounts when it is set.
 */
package fennevio.apps.undelete.storage.svc;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.ext.ExtFileSystem;
import fennevio.apps.undelete.storage.ext.ExtFileSystemImpl;
import fennevio.apps.undelete.storage.f2.F2FileSystem;
import fennevio.apps.undelete.storage.f2.F2FileSystemImpl;
import fennevio.apps.undelete.storage.fat.FatFileSystem;
import fennevio.apps.undelete.storage.fat.FatFileSystemImpl;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;
import fennevio.apps.undelete.storage.generic.GenericFileSystemImpl;
import fennevio.apps.undelete.storage.sqlite.Database;
import fennevio.apps.undelete.storage.sqlite.DatabaseListener;
import fennevio.apps.undelete.storage.sqlite.SqliteDatabaseWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.LogUtils;
import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.misc.reflect.Reflection;
import tiny.lib.natives.FileNativeUtils;
import tiny.lib.root.ProcessUtils;
import tiny.lib.root.RootService;

public class StorageService extends RootService {
	
	private static final String TAG = "StorageService";

	/** System property naming the mounts table to read volumes from; /proc/mounts when unset. */
	public static final String MOUNTS_SETTING = "undeleter.mounts";
	
	/**
	 * appContext goes both to RootService and to the local field, while uid is handed only to the
	 * superclass.
	 */
	public StorageService(Context appContext, Context serviceContext, int uid) {
		super(appContext, uid);
		this.appContext = appContext ;
		this.serviceContext = serviceContext ;
	}
	
	public class StorageBinder extends IStorageService.Stub {

		
		@Override
		public List<StorageVolume> getVolumes() throws RemoteException {
			// Volumes are collected into a fresh list on every call, so results reflect the mounts
			// table at the moment of the call.
			ArrayList<StorageVolume> volumes = new ArrayList<StorageVolume>();
			BufferedReader reader = null;
			try {
				// The table path can be redirected through the MOUNTS_SETTING system property,
				// which lets another file in the same format stand in for /proc/mounts.
				FileInputStream fstream = new FileInputStream(new File(System.getProperty(MOUNTS_SETTING, "/proc/mounts")));
				reader = new BufferedReader(new InputStreamReader(fstream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					LogUtils.debug(TAG, "Mount: %s", line);
					// Splitting on a single whitespace character maps the mounts layout onto
					// fields: "/dev/block/sda1 /data ext4 rw 0 0" gives tmp[0]="/dev/block/sda1"
					// (device), tmp[1]="/data" (mount point) and tmp[2]="ext4" (type).
					String[] tmp = line.split("\\s");
					// A line with fewer than three fields is logged and skipped, so one malformed
					// entry does not abort the whole scan.
					if (tmp.length >= 3) {
						LogUtils.debug(TAG, "Found volume: %s|%s|%s", tmp[0], tmp[1], tmp[2]);
						// Only entries whose source GenericFileSystem.isBlockDevice accepts become
						// volumes. Readability comes from File.canRead and writability from
						// canOpenWrite, both judged with this process's privileges.
						if(GenericFileSystem.isBlockDevice(tmp[0])){
							File blockDevice = new File(tmp[0]);
							volumes.add(new StorageVolume(tmp[0], tmp[1], tmp[2], blockDevice.canRead(), GenericFileSystem.canOpenWrite(tmp[0])));
						}
					} else
						LogUtils.warn(TAG, "getVolumes(): found corrupted mount: '%s'", line);
				}
				
			} catch (IOException e) {
				// Any read failure, including a missing mounts file, discards the partial list and
				// surfaces as an unchecked exception carrying the localized no_volumes_found text.
				throw new RuntimeException(getServiceContext().getString(R.string.no_volumes_found));
			} finally{
				// reader stays null if opening the file failed. Close errors are swallowed so they
				// cannot replace the returned list or the exception already in flight.
				if(reader != null){
					try {
						reader.close();
					} catch(Exception e){}
				}
			}
			return volumes;
		}
		
		@Override
		public void shutdown() throws RemoteException {
			// Unmounting happens only when unmountPath is set. The method otherwise only logs and
			// does not end the process itself.
			if(unmountPath != null){
				LogUtils.debug(TAG, "um quit with result %s", GenericFileSystem.unmount(unmountPath)) ;
			}
			LogUtils.debug(TAG, "Someone asked me to quit :(");
		}
		
		@Override
		public boolean copyFile(String src, String dst) throws RemoteException {
			try {
				File srcFile = new File(src) ;
				
				// The source is resolved through getCanonicalPath, so symbolic links are followed
				// before the native copy sees the path.
				FileNativeUtils.copyFile(srcFile.getCanonicalPath(), dst, 8129);
				// 0666 is octal: read and write for owner, group and others. The owner and group
				// are then both set to the binder caller's uid so the calling app can open the
				// copy.
				FileNativeUtils.setMode(dst, 0666);
				FileNativeUtils.setOwner(dst, Binder.getCallingUid(), Binder.getCallingUid()) ;
				
				return true;
			} catch (IOException e) {
				LogUtils.error("Error", e);
			}
			// false is returned only after an IOException; any other exception propagates to the
			// caller.
			return false;
		}
		
		@Override
		public FileSystem openFileSystem(StorageVolume volume, boolean inGenericMode) throws RemoteException {
			
			// Outside generic mode the dedicated drivers are tried in the order ext, FAT, F2FS. A
			// volume enters at most one branch, and when that driver's open returns null control
			// falls through to the generic driver below.
			if(!inGenericMode){
				if(volume.isExt()){
					LogUtils.debug(TAG, "openFileSystem(): using ext2 block device support");
					final ExtFileSystem extFs = ExtFileSystem.open(volume.getLabel()); 
					if(extFs != null){
						return new ExtFileSystemImpl(getServiceContext(), extFs, volume);
					} else LogUtils.debug(TAG, "openFileSystem(): falling to generic block device support") ;
				} else if(volume.isFat()){
					LogUtils.debug(TAG, "openFileSystem(): using fat block device support");
					final FatFileSystem fatFs = FatFileSystem.open(volume.getLabel()); 
					if(fatFs != null){
						return new FatFileSystemImpl(getServiceContext(), fatFs, volume);
					} else LogUtils.debug(TAG, "openFileSystem(): falling to generic block device support") ;
				} else if (volume.isF2fs()){
					LogUtils.debug(TAG, "openFileSystem(): using f2fs block device support");
					final F2FileSystem f2fsExt = F2FileSystem.open(volume.getLabel());
					if(f2fsExt != null) {
						LogUtils.debug(TAG, "Opened F2 fs");
						return new F2FileSystemImpl(getServiceContext(), f2fsExt, volume);
					} else LogUtils.debug(TAG, "openFileSystem(): falling to generic block device support") ;
				}
			}
			
			
			LogUtils.debug(TAG, "openFileSystem(): using generic block device support");
			// The generic driver is the last resort and the only path when inGenericMode is true.
			// If it also returns null, the whole call returns null.
			final GenericFileSystem genericFs = GenericFileSystem.open(volume.getLabel());
			LogUtils.debug(TAG, "openFileSystem() got fs: %s", genericFs);
			
			if (genericFs != null)
				return new GenericFileSystemImpl(getServiceContext(), genericFs, volume);
			
			return null;
		};
		
		@Override
		public void mountRoot(String fs, String mountPoint, int deviceSizeBlocks, int blockSizeBytes, int flags) throws RemoteException {
			LogUtils.info("Mount ROOT! {%s}", ProcessUtils.describe(Process.myPid())) ;
		}
		
		@Override
		public int getVersion() throws RemoteException {
			return 1;
		}
		
		@Override
		public void registerListener(String tag, int key, DatabaseListener listener)
				throws RemoteException {
			
		}
		
		@Override
		public void setAppOpsMode(int uid, int mode, String pkg, int opcode)
				throws RemoteException {
			// AppOpsManager exists only from KitKat on; on older releases this call does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					final AppOpsManager appOpsManager = (AppOpsManager) AppContextHolder.context.getSystemService(Context.APP_OPS_SERVICE);
					// setMode is reached by reflection with arguments in the order (opcode, uid,
					// pkg, mode), a reordering of this method's parameters. Any failure, such as a
					// missing method or a refused permission, is only logged.
					Reflection.method(AppOpsManager.class, "setMode", int.class, int.class, String.class, int.class)
							.invoke(appOpsManager, opcode, uid, pkg, mode);
				} catch (Throwable t) {
					LogUtils.error(TAG, "setAppOpsMode()", t);
				}
			}
		}
		
		@Override
		public void unmountVolume(String devicePath) throws RemoteException {
			GenericFileSystem.unmount(devicePath);
		}
		
		@Override
		public Database openDatabase(String fileName) throws RemoteException {
			try {
				// Any failure to open or wrap the database becomes a RemoteException with no cause
				// attached, so the caller sees only a generic remote error.
				return new SqliteDatabaseWrapper(SQLiteDatabase.openDatabase(fileName, null,	SQLiteDatabase.OPEN_READONLY));
			} catch (Exception e) {
				throw new RemoteException();
			}
		};
		
		@Override
		public ParcelFileDescriptor openFileDescriptor(String path) throws RemoteException {
			// A null path yields null without logging. A path that cannot be opened read-only is
			// logged and then rethrown as RemoteException.
			if (path != null) {
				try {
					LogUtils.debug(TAG, "Obtaining file descriptor for %s", path);
					ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
					LogUtils.debug(TAG, "Obtained descriptor %s for %s", pfd, path);
					return pfd;
				} catch (Exception e) {
					LogUtils.error(TAG, "openFileDescriptor", e);
					throw new RemoteException();
				}
			}
			return null;
		}
		
		@Override
		public boolean canReadFile(String path) throws RemoteException {
			// A null path reports false rather than throwing, and the answer reflects this
			// process's permissions, not the caller's.
			if (path != null) {
				try {
					LogUtils.debug(TAG, "Getting file read caps for %s", path);
					return new File(path).canRead() ;
				} catch (Exception e) {
					LogUtils.error(TAG, "openFileDescriptor", e);
					throw new RemoteException();
				}
			}
			
			return false ;
		}

		@Override
		public boolean fileExists(String path) throws RemoteException {
			// As with canReadFile, a null path gives false and any exception becomes
			// RemoteException.
			if (path != null) {
				try {
					LogUtils.debug(TAG, "Getting file exist for %s", path);
					return new File(path).exists() ;
				} catch (Exception e) {
					LogUtils.error(TAG, "openFileDescriptor", e);
					throw new RemoteException();
				}
			}
			
			return false ;
		}
		
	}
	
	private Context appContext;
	private Context serviceContext;
	
	/**
	 * Device path that shutdown unmounts; shutdown skips unmounting while it is null.
	 */
	private String unmountPath ;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind receives a new StorageBinder, but all binders share this instance's contexts
		// and unmountPath.
		return new StorageBinder();
	}
	
	public Context getServiceContext() {
		return serviceContext;
	}
}
