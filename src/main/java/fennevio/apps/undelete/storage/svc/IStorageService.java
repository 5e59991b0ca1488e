/*
 * Declares the storage service's calls: listing and unmounting volumes, opening a volume as a
 * FileSystem, mounting, and copying files. It also checks, opens and tests paths, opens databases,
 * sets app-ops modes and shuts down. Every method may throw RemoteException, as callers reach it
 * across processes.
 */
package fennevio.apps.undelete.storage.svc;

import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.sqlite.Database;
import fennevio.apps.undelete.storage.sqlite.DatabaseListener;

import java.util.List;

/**
 * The storage service inside the root process (StorageService.StorageBinder); the app reaches it
 * through StorageServiceRt.
 */
public interface IStorageService {

    List<StorageVolume> getVolumes() throws RemoteException;

    void shutdown() throws RemoteException;

    boolean copyFile(String src, String dst) throws RemoteException;

    FileSystem openFileSystem(StorageVolume volume, boolean allowGenericFallback) throws RemoteException;

    void mountRoot(String fs, String mountPoint, int deviceSizeBlocks, int blockSizeBytes, int flags) throws RemoteException;

    int getVersion() throws RemoteException;

    void registerListener(String tag, int key, DatabaseListener listener) throws RemoteException;

    void setAppOpsMode(int uid, int mode, String pkg, int opcode) throws RemoteException;

    void unmountVolume(String devicePath) throws RemoteException;

    Database openDatabase(String fileName) throws RemoteException;

    ParcelFileDescriptor openFileDescriptor(String path) throws RemoteException;

    boolean canReadFile(String path) throws RemoteException;

    boolean fileExists(String path) throws RemoteException;

    /**
     * Base of the in-process service binder.
     */
    abstract class Stub extends Binder implements IStorageService {
    }
}
