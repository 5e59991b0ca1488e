/*
 * Because the enabled check comes first, neither the tag nor the message string is built while
 * logging is off.
 */
@file:JvmName("Logger")

package tiny.lib.kt.ext

import android.util.Log
import tiny.lib.log.LogUtils

/*
 * Logging from any object: the tag is the owner's class name. Java calls these as
 * Logger.logDebug(owner, msg, t); nothing is written while LogUtils.enabled is false.
 */

private fun tagOf(owner: Any?): String {
    if (owner == null) return LogUtils.defaultTag
    // Anonymous classes have an empty simpleName, so the tag falls back to the last segment of the
    // binary name, e.g. Outer$1.
    val name = owner.javaClass.simpleName
    return if (name.isNullOrEmpty()) owner.javaClass.name.substringAfterLast('.') else name
}

@JvmOverloads
fun Any?.logDebug(msg: CharSequence?, t: Throwable? = null) {
    // A null msg logs as the text "null", since Kotlin's toString on a nullable value gives that.
    if (LogUtils.enabled) Log.d(tagOf(this), msg.toString(), t)
}

@JvmOverloads
fun Any?.logWarning(msg: CharSequence?, t: Throwable? = null) {
    if (LogUtils.enabled) Log.w(tagOf(this), msg.toString(), t)
}

@JvmOverloads
fun Any?.logError(msg: CharSequence?, t: Throwable? = null) {
    if (LogUtils.enabled) Log.e(tagOf(this), msg.toString(), t)
}
