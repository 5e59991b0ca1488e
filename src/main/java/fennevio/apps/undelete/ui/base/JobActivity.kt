/*
 * Provides a base activity for job screens. It hosts one JobFragment and pushes each foreground or
 * background change into it. The state goes Background on leave hints and Active on resume. It
 * also exposes a process-wide partial wake lock and a builder-style support action mode. Only one
 * action mode can run until its destroy callback clears the stored callback.
 */
package fennevio.apps.undelete.ui.base

import android.os.Bundle
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import fennevio.apps.undelete.R
import tiny.lib.kt.ext.logDebug
import tiny.lib.log.LogUtils
import tiny.lib.misc.annotations.ContentView

@ContentView("R.layout.activity_job")
abstract class JobActivity : BaseAdsActivity() {

    enum class JobState {
        Background,
        Active
    }

    /**
     * The constructor block runs after the default handlers are set, so it can replace any of them
     * through the setter methods.
     */
    inner class ActionModeCallback(block: ActionModeCallback.() -> Unit) : ActionMode.Callback {

        private var actionMode: ActionMode? = null

        /**
         * By default, the handlers return true, so the action mode is created even if the block
         * sets no handlers.
         */
        private var onCreateMenu: (ActionMode, Menu) -> Boolean = { _, _ -> true }
        private var onPrepareMenu: (ActionMode, Menu) -> Boolean = { _, _ -> true }
        private var onItemClicked: (ActionMode, MenuItem) -> Boolean = { _, _ -> true }
        private var onDestroy: (ActionMode) -> Unit = {}

        init {
            val error: Throwable? = null
            if (LogUtils.enabled) logDebug("Created", error)
            block()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The mode is kept so that finishActionMode can end it later.
            actionMode = mode
            return onCreateMenu(mode, menu)
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return onPrepareMenu(mode, menu)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return onItemClicked(mode, item)
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clearing this lets startActionMode start a new action mode afterwards.
            actionModeCallback = null
            onDestroy(mode)
        }

        fun getActionMode(): ActionMode? {
            return actionMode
        }

        fun itemClicked(block: (ActionMode, MenuItem) -> Boolean) {
            onItemClicked = block
        }

        fun createMenu(block: (ActionMode, Menu) -> Boolean) {
            onCreateMenu = block
        }

        fun destroyed(block: (ActionMode) -> Unit) {
            onDestroy = block
        }

        fun prepareMenu(block: (ActionMode, Menu) -> Boolean) {
            onPrepareMenu = block
        }
    }

    companion object {

        /**
         * The lock is created once per process by WakeLockFactory on first access. It can be null,
         * so callers use safe calls.
         */
        private val wakeLockLazy = lazy(LazyThreadSafetyMode.NONE, WakeLockFactory)

        private val wakeLock get() = wakeLockLazy.value
    }

    private var jobFragment: JobFragment? = null

    private var actionModeCallback: ActionModeCallback? = null

    var state: JobState = JobState.Active
        set(v) {
            // An unchanged value is ignored, so repeated onResume calls do not notify the fragment
            // again.
            if (field != v) {
                field = v
                jobFragment?.setState(v)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
    }

    protected fun attachFragment(fragment: JobFragment) {

        // The fragment is stored before the transaction, so state changes and back presses reach
        // it from now on.
        jobFragment = fragment
        with(supportFragmentManager) {
            beginTransaction().run {
                add(R.id.mainFrame, fragment)
                commit()
            }
        }

    }


    fun acquireWakeLock() {

        // The held check stops a second acquire while the lock is already held.
        if (wakeLock?.isHeld == false) wakeLock?.acquire()
    }

    fun releaseWakeLock() {

        if (wakeLock?.isHeld == true) wakeLock?.release()
    }

    override fun onBackPressed() {
        // Back proceeds when no fragment is attached or when the fragment allows it. It is blocked
        // only when canGoBack returns false.
        if (jobFragment?.canGoBack() != false) super.onBackPressed()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        state = JobState.Background
    }

    override fun onResume() {
        super.onResume()
        state = JobState.Active
    }

    fun startActionMode(callback: ActionModeCallback.() -> Unit) {

        // A new action mode starts only when no callback is stored. Calls made while one is active
        // do nothing.
        if (actionModeCallback == null) {
            actionModeCallback = ActionModeCallback(callback)
            startSupportActionMode(actionModeCallback!!)
        }
    }

    fun finishActionMode() {

        actionModeCallback?.let {

            // Finishing the mode leads to onDestroyActionMode, which clears the stored callback.
            it.getActionMode()?.finish()
        }
    }
}
