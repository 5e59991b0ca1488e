/*
 * Finds or launches the root helper that hosts the storage service, then forwards each request to
 * it. Every public member goes through service(), which first looks the service up by name and
 * checks its version. Only if that fails does it start the helper and look again.
 */
package fennevio.apps.undelete.storage.svc.aidl

import android.os.RemoteException
import android.os.ServiceManager
import fennevio.apps.undelete.storage.StorageVolume
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.misc.shell.LoopbackRootExecutor
import tiny.lib.misc.shell.ShellExecutor
import tiny.lib.root.RootProcessBuilder
import tiny.root.rt.RtBinder

/**
 * The app's side of the storage service. The service runs in a helper process started as root
 * (UndeleterMain) and published under [SERVICE_NAME]; a helper of this version that is running is
 * used, otherwise one is started first.
 */
class StorageServiceClient private constructor() {

    companion object {
        /** The name the helper publishes the service under (UndeleterMain.getServiceName). */
        const val SERVICE_NAME = "undeleter.storage"

        /**
         * Kotlin's default lazy is synchronized, so all callers share one client and one executor.
         */
        @JvmStatic
        val instance: StorageServiceClient by lazy { StorageServiceClient() }
    }

    /** Thrown when the helper cannot be started because root is not there or not granted. */
    class NoRootException : RemoteException("no root")

    /** Runs the helper's start command as root. */
    private val executor: ShellExecutor = LoopbackRootExecutor()

    /**
     * Synchronized so that two threads which both miss the service can't both start a helper.
     */
    @Synchronized
    private fun service(): StorageServiceRt = find() ?: start()

    private fun find(): StorageServiceRt? {
        val binder = ServiceManager.getService(SERVICE_NAME) ?: return null
        val service = StorageServiceRt.Stub.asInterface(RtBinder(binder))
        /**
         * A failing version call is read as version 0; any version other than
         * RemoteStorageService.VERSION makes find return null.
         */
        val version = try {
            service.version
        } catch (e: Exception) {
            0
        }
        return if (version == RemoteStorageService.VERSION) service else null
    }

    private fun start(): StorageServiceRt {
        val context = AppContextHolder.context
        // "&" leaves the helper in the background: the command ends once it has said it started
        val result = RootProcessBuilder()
                .setMainClass(UndeleterMain::class.java)
                .withEnvironment(context)
                .addArguments(context.packageName, "&")
                .run(executor, context)
        // A null result, or any outcome other than missing root, falls through to the lookup
        // below, which decides.
        if (result != null && result.noRoot) {
            throw NoRootException()
        }
        // The helper must have published the service by now; if the lookup still finds nothing, or
        // finds another version, the call fails with RemoteException.
        return find() ?: throw RemoteException("The storage service did not start")
    }

    /** The block-device volumes of the mounts table. */
    val volumes: Array<StorageVolume>
        get() = service().volumes

    /** Opens a volume for scanning; [generic] scans its raw blocks whatever its file system. */
    fun recoverVolume(volume: StorageVolume, generic: Boolean): FileSystemService? = service().openFileSystem(volume, generic)

    /** Shreds a file: overwritten, then deleted. */
    fun deletePath(path: String) = service().shredFile(path)

    fun openParcelFd(path: String): ReadableStream = service().openStream(path)

    fun openParcelDataSource(path: String): ReadableSource = service().openDataSource(path)

    fun getFileInfo(path: String): FileAccess = service().openFileAccess(path)

    /** Opens an SQLite database read-only. */
    fun openDatabase(path: String): QueryService = service().openDatabase(path)
}
