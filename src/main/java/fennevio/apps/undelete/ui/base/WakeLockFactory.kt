/*
 * Supplies JobActivity's lazy wake lock: a partial lock tagged restore_lock from the power
 * service, or null when that service is absent.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.os.PowerManager
import tiny.lib.kt.ext.app.AppContextHolder

internal object WakeLockFactory : () -> PowerManager.WakeLock? {

    override fun invoke() = createWakeLock()

    fun createWakeLock() = AppContextHolder.context.getSystemService(Context.POWER_SERVICE)
        ?.let { (it as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "restore_lock") }
}
