/*
 * Runnable that reports an error to Crashlytics after attaching the root and SELinux info as
 * string keys. Any failure while reporting, including in the root lookups, is caught and dropped.
 */
package fennevio.apps.undelete.ui

import com.crashlytics.android.Crashlytics
import fennevio.apps.undelete.util.UtilException
import tiny.lib.root.info.RootInfo

internal class CrashReportTask(private val throwable: Throwable?) : Runnable {
    override fun run() {
        try {
            val su = RootInfo.getRoot()
            val selinux = RootInfo.getSelinux()

            Crashlytics.setString("su", su)
            Crashlytics.setString("selinux", selinux)

            // A null throwable is still reported, as a fixed enumeration-error message wrapped in
            // UtilException.
            when {
                (throwable != null) -> Crashlytics.logException(UtilException(throwable))
                else -> Crashlytics.logException(UtilException("Enumeration error!"))
            }
        } catch (ignored: Throwable) {
        }
    }
}
