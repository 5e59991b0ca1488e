/*
 * Shortcuts that build intents and pending intents on AppContextHolder and start activities with
 * key-value extras. startActivity<T> hands its pairs to launchActivity, which writes them through
 * putExtras.
 */
package tiny.lib.kt.ext

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import tiny.lib.kt.ext.app.AppContextHolder
import java.io.Serializable

/** An intent for this component class, with the action if one is given. */
@JvmOverloads
fun Class<*>.toIntent(action: String? = null): Intent = Intent(AppContextHolder, this).setAction(action)

/**
 * FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent, and matching ignores
 * extras. With the default requestCode 0, two intents that differ only in extras share one
 * PendingIntent.
 */
@JvmOverloads
fun Intent.toActivityPendingIntent(requestCode: Int = 0, context: Context = AppContextHolder): PendingIntent =
        PendingIntent.getActivity(context, requestCode, this, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

@JvmOverloads
fun Intent.toServicePendingIntent(requestCode: Int = 0, context: Context = AppContextHolder): PendingIntent =
        PendingIntent.getService(context, requestCode, this, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

/**
 * Checks run in order: null becomes a null String so the key exists, Parcelable wins over
 * Serializable, Strings and boxed numbers go in as Serializable, and anything else is skipped.
 */
private fun Intent.putExtras(params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        when (value) {
            null -> putExtra(key, null as String?)
            is Parcelable -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
        }
    }
    return this
}

/** Starts the activity class with the extras. */
fun Activity.launchActivity(options: Bundle?, cls: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
    startActivity(Intent(this, cls).putExtras(params), options)
}

/** Starts activity [T] with the extras. */
inline fun <reified T : Activity> Activity.startActivity(vararg params: Pair<String, Any?>) {
    launchActivity(null, T::class.java, params)
}
