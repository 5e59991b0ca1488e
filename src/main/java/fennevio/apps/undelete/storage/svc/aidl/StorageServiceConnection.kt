/*
 * Root runtime service whose createRuntime builds a StorageService from both contexts with mode 1
 * and binds it in-process. It then wraps the returned binder, used as an IStorageService, in
 * RtStorageServiceImpl so that the root runtime serves those storage calls.
 */
package fennevio.apps.undelete.storage.svc.aidl

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.IBinder
import fennevio.apps.undelete.storage.svc.IStorageService
import fennevio.apps.undelete.storage.svc.StorageService
import tiny.lib.root.RootRuntimeService
import tiny.root.rt.IRootRuntime

@SuppressLint("Registered")
class StorageServiceConnection(
    private val appContext: Context,
    private val serviceContext: Context,
    mode: Int
) : RootRuntimeService(appContext, mode) {

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun createRuntime(): IRootRuntime {
        val service = StorageService(
            appContext,
            serviceContext,
            1
        ).onBind(null) as IStorageService
        return RtStorageServiceImpl(service)
    }
}
