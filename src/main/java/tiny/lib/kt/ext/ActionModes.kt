/*
 * Lets Kotlin code start a support action mode by setting lambdas in a block. beginActionMode runs
 * the block on a fresh ActionModeBuilder, whose setters store the lambdas, and starts the mode
 * with the builder's single callback. That callback forwards every event to the lambda stored at
 * that moment. The result may be null when no mode starts.
 */
@file:JvmName("ActionModes")

package tiny.lib.kt.ext

import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/** The callbacks of an action mode, set through [beginActionMode]. */
class ActionModeBuilder {
    /**
     * By default create returns true, so the mode starts without onCreate; prepare and item clicks
     * return false, meaning no menu change and no click handled.
     */
    private var create: (ActionMode, Menu) -> Boolean = { _, _ -> true }
    private var prepare: (ActionMode, Menu) -> Boolean = { _, _ -> false }
    private var destroy: (ActionMode) -> Unit = {}
    private var actionItem: (ActionMode, MenuItem) -> Boolean = { _, _ -> false }

    fun onCreate(f: (ActionMode, Menu) -> Boolean) { create = f }
    fun onPrepare(f: (ActionMode, Menu) -> Boolean) { prepare = f }
    fun onDestroy(f: (ActionMode) -> Unit) { destroy = f }
    fun onActionItem(f: (ActionMode, MenuItem) -> Boolean) { actionItem = f }

    /** Kept out of the builder's own members, so a caller's unqualified calls inside [init] reach the caller. */
    internal val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = create(mode, menu)
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = prepare(mode, menu)
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = actionItem(mode, item)
        override fun onDestroyActionMode(mode: ActionMode) = destroy(mode)
    }
}

/** Starts an action mode whose callbacks [init] sets. */
fun AppCompatActivity.beginActionMode(init: ActionModeBuilder.() -> Unit): ActionMode? =
        startSupportActionMode(ActionModeBuilder().apply(init).callback)
