/*
 * Makes the low-importance channel named after the app when it is missing; on Android 8 and later
 * a notification is only shown on a channel that exists.
 */
package fennevio.apps.undelete.ui.base

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import fennevio.apps.undelete.R

/**
 * The app's one notification channel, "main_notifications" (Android 8 and later).
 */
object NotificationChannels {
    fun ensureCreated(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The importance and name apply only when the channel is first made; a channel that
            // already exists is left as it is.
            if (manager.getNotificationChannel("main_notifications") == null) {
                manager.createNotificationChannel(NotificationChannel("main_notifications", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            }
        }
    }
}
