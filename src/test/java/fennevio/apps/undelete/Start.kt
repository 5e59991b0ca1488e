/*
 * Drives the app end to end under Robolectric and prints each wizard screen it reaches. It writes
 * a zeroed disk image and a mounts table naming it, and points the storage service at that table
 * through a system property. It then launches the package's launch activity and alternates idling
 * the main looper, dumping the view tree and clicking Next. The walk ends when a click leaves the
 * screen unchanged, Next is disabled, or ten screens have been shown.
 */
package fennevio.apps.undelete

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import fennevio.apps.undelete.storage.svc.StorageService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import tiny.root.rt.ServiceManagerShadow
import java.time.Duration

/**
 * Starts the app in Robolectric the way a launcher does (the manifest's Application, then its
 * launcher activity) and prints what the screen shows, pressing Next while it is enabled. The
 * device is a disk image listed in a mounts table; root is the loopback stand-in in stubs/.
 *
 *     mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
// the storage helper is published and found by name
@Config(shadows = [ServiceManagerShadow::class])
class Start {

    @Test
    fun start() {
        val dir = File(System.getProperty("java.io.tmpdir"), "undeleter-start").apply { mkdirs() }
        // 1 shl 20 gives 1 MiB of zero bytes, rewritten on each run; the directory under the temp
        // dir is kept between runs.
        val image = File(dir, "sdcard.img").apply { writeBytes(ByteArray(1 shl 20)) }
        File(dir, "mounts").apply {
            writeText("${image.path} /storage/sdcard vfat rw 0 0\n")
            System.setProperty(StorageService.MOUNTS_SETTING, path)
        }

        val app = RuntimeEnvironment.getApplication()
        // what the user allows in the system's permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        println("Application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch component is loaded by class name, hence the unchecked cast; setup() takes
        // the activity through create, start and resume.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
                .setup().get()
        println("Launcher: ${activity.javaClass.name}")

        val next = activity.findViewById<View>(R.id.wizardNext)!!
        var shown = ""
        for (i in 0 until 10) {
            // lets the pages slide and the root check answer
            for (j in 0 until 20) {
                // Each pass advances the main looper by 250 ms of simulated time, 5 s per screen,
                // while the real 20 ms sleep gives background threads wall time to post their
                // results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                Thread.sleep(20)
            }
            val screen = StringBuilder().also { dump(activity.window.decorView, it) }.toString()
            // An unchanged screen means the last click did nothing, so the walk stops.
            if (screen == shown) break
            println("\n---- screen ${i + 1} ----\n$screen")
            shown = screen
            if (!next.isEnabled) break
            next.performClick()
        }
    }

    /** Visible texts in screen order; buttons in brackets, disabled ones in parentheses. */
    private fun dump(view: View, out: StringBuilder) {
        // Returning here skips the whole subtree, so children of a hidden group are never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            out.append(when {
                // Tested before isClickable, so a compound button shows its checked state even
                // when it is clickable.
                view is CompoundButton -> (if (view.isChecked) "(x) " else "( ) ") + view.text
                view.isClickable -> if (view.isEnabled) "[${view.text}]" else "(${view.text})"
                else -> view.text
            }).append('\n')
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), out)
    }
}
