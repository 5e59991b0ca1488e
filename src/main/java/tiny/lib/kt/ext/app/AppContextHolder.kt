/*
 * A process-wide object that works only after init: it is a ContextWrapper whose base starts null,
 * so every Context call made on it before init fails. init attaches the application context and
 * registers ActivityTracker, which keeps the last created or resumed activity as a weak reference;
 * Dialogs reads it through currentActivity. Helpers here read through that same base, so
 * preference and resource lookups also need init first.
 */
package tiny.lib.kt.ext.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceManager
import tiny.lib.kt.ext.ex.ExThreadsExtension
import tiny.lib.misc.app.PreferenceHost
import tiny.lib.misc.licensing.LicenseHelper
import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The application context, set once by the Application through [init]. It is a [Context] itself
 * and also keeps the current activity, the threads (main thread, background executor) and the
 * preference helpers.
 */
object AppContextHolder : ContextWrapper(null) {
    /** The holder as a context (the application's). */
    @JvmField
    val context: AppContextHolder = this

    /**
     * Weak, so the holder never keeps an activity alive; get() yields null once the activity is
     * collected.
     */
    private var activity: WeakReference<Activity>? = null

    @JvmStatic
    val threads: ExThreadsExtension by lazy { ExThreadsExtension() }

    @JvmStatic
    fun init(context: Context) {
        // Prefers the application context; a context whose applicationContext is null is used as
        // given.
        val app = context.applicationContext ?: context
        // A repeat call with the same application returns here, so the tracker is registered once
        // per application.
        if (baseContext === app) return
        if (baseContext == null) {
            // attachBaseContext throws when a base is already set, so a different application goes
            // through the reflective branch below.
            attachBaseContext(app)
        } else {
            // a new application (tests start one per run): the holder follows it
            ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }.set(this, app)
        }
        (app as? Application)?.registerActivityLifecycleCallbacks(ActivityTracker)
    }

    /** The action the licence key app broadcasts when its state changes. */
    @JvmStatic
    val keyAction: String
        get() = "$packageName.key.STATUS_CHANGED"

    /** Throws unless [init] has run. */
    @JvmStatic
    fun ensureInitialized() {
        checkNotNull(baseContext) { "AppContextHolder.init() has not been called" }
    }

    /** Throws when called off the main thread. */
    @JvmStatic
    fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main thread" }
    }

    /** The activity last created or resumed and not yet destroyed, or null. */
    @JvmStatic
    fun currentActivity(): Activity? = activity?.get()

    @JvmStatic
    fun dialogs(): Dialogs = Dialogs

    /** Id of a resource named like "R.drawable.icon", 0 when there is none. */
    @JvmStatic
    fun resourceId(name: String): Int {
        // A one-slot array for resolveResources, which takes arrays of names and ids; the slot
        // starts at 0 and keeps that value unless written.
        val ids = IntArray(1)
        LicenseHelper.resolveResources(this, arrayOf(name), ids)
        return ids[0]
    }

    @JvmStatic
    fun prefs(): Prefs = Prefs(PreferenceManager.getDefaultSharedPreferences(this))

    /**
     * Delegate for a preference of a [PreferenceHost]: the preference whose key is [key], or the
     * property's name when [key] is null.
     */
    @JvmStatic
    @JvmOverloads
    fun preference(key: String? = null): ReadOnlyProperty<Any, Preference> = object : ReadOnlyProperty<Any, Preference> {
        // Casts thisRef, so the delegate works only on a PreferenceHost's properties, and it looks
        // the preference up again on every read.
        override fun getValue(thisRef: Any, property: KProperty<*>): Preference =
                (thisRef as PreferenceHost).findPreference(key ?: property.name)
    }

    class Prefs(val preferences: SharedPreferences) {
        /** A boolean preference whose key and default come from resources. */
        fun booleanPref(keyRes: Int, defRes: Int): ReadWriteProperty<Any, Boolean> = object : ReadWriteProperty<Any, Boolean> {
            override fun getValue(thisRef: Any, property: KProperty<*>): Boolean =
                    preferences.getBoolean(context.getString(keyRes), context.resources.getBoolean(defRes))

            override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
                // apply() updates the in-memory value at once and writes to disk in the
                // background, so the next read sees the new value.
                preferences.edit().putBoolean(context.getString(keyRes), value).apply()
            }
        }
    }

    private object ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {
            // Resuming also marks an activity as current, so going back to one on the back stack
            // makes it current again.
            activity = WeakReference(a)
        }

        override fun onActivityStarted(a: Activity) {}

        override fun onActivityResumed(a: Activity) {
            activity = WeakReference(a)
        }

        override fun onActivityPaused(a: Activity) {}

        override fun onActivityStopped(a: Activity) {}

        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(a: Activity) {
            // Clears only if the destroyed activity is still current; destroying an older activity
            // leaves the current one alone.
            if (activity?.get() === a) activity = null
        }
    }
}
