/*
 * Builds alert, single-choice and progress dialogs against Dialogs.context, which is read at
 * create time, through one-call create functions and small builders. Builders and create functions
 * only return the dialog for the caller to show. ProgressDialog.show alone shows its dialog, runs
 * the task on AppContextHolder's executor and dismisses the dialog afterward. UI changes made from
 * a background thread go through onUi, which runs a block inline on the main thread and hands it
 * to threads.runOnUiThread elsewhere.
 */
package tiny.lib.kt.ext.app

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View

/**
 * Dialogs on the current activity: alert, single-choice, and progress dialogs whose task runs off
 * the main thread.
 */
object Dialogs {
    /** The context dialogs are shown on: the current activity, else the application. */
    val context: Context
        get() = AppContextHolder.currentActivity() ?: AppContextHolder

    private fun onUi(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else AppContextHolder.threads.runOnUiThread(block)
    }

    /** A listener for [create]'s buttons; view is the dialog's own view. */
    fun interface OnClickListener {
        /**
         * view is passed through so a listener can read the custom view's state on a button press
         * without keeping its own reference.
         */
        fun onClick(dialog: DialogInterface, which: Int, view: View?)
    }

    /**
     * A dialog with a title and a view; the buttons (string ids) are positive, negative and
     * neutral in that order.
     */
    @JvmStatic
    fun create(title: CharSequence?, view: View?, listener: OnClickListener, vararg buttons: Int): Dialog {
        // The context is read now, so the dialog belongs to whichever activity is current at this
        // call, or to the application when none is.
        val b = AlertDialog.Builder(context).setTitle(title).setView(view)
        val l = DialogInterface.OnClickListener { d, which -> listener.onClick(d, which, view) }
        setButtons(b, l, buttons)
        return b.create()
    }

    /**
     * A dialog with a title and a message; the buttons (string ids) are positive, negative and
     * neutral in that order.
     */
    @JvmStatic
    fun create(title: Int, message: Int, cancelable: Boolean, listener: DialogInterface.OnClickListener?, vararg buttons: Int): Dialog {
        val b = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
        setButtons(b, listener, buttons)
        return b.create()
    }

    /**
     * Ids past the third are ignored, and an empty array leaves no buttons. Two ids, e.g. OK then
     * Cancel, give a positive and a negative button.
     */
    private fun setButtons(b: AlertDialog.Builder, l: DialogInterface.OnClickListener?, buttons: IntArray) {
        if (buttons.isNotEmpty()) b.setPositiveButton(buttons[0], l)
        if (buttons.size > 1) b.setNegativeButton(buttons[1], l)
        if (buttons.size > 2) b.setNeutralButton(buttons[2], l)
    }

    /** An alert dialog. */
    class Builder {
        private var title: CharSequence? = null
        private var titleId = 0
        private var message: CharSequence? = null
        private var messageId = 0
        private var cancelable = true
        /**
         * Slots 0, 1 and 2 hold the positive, negative and neutral buttons; setCancelButton shares
         * slot 1 with setNegativeButton, so the later call wins.
         */
        private val buttons = arrayOfNulls<Pair<Int, DialogInterface.() -> Unit>>(3)

        fun setTitle(title: Int) { titleId = title }
        fun setTitle(title: CharSequence?) { this.title = title }
        fun setMessage(message: Int) { messageId = message }
        fun setMessage(message: CharSequence?) { this.message = message }
        fun setCancelable(cancelable: Boolean) { this.cancelable = cancelable }

        @JvmOverloads
        fun setPositiveButton(text: Int, listener: DialogInterface.() -> Unit = {}) { buttons[0] = text to listener }

        @JvmOverloads
        fun setNegativeButton(text: Int, listener: DialogInterface.() -> Unit = {}) { buttons[1] = text to listener }

        @JvmOverloads
        fun setNeutralButton(text: Int, listener: DialogInterface.() -> Unit = {}) { buttons[2] = text to listener }

        /** A negative button that cancels the dialog. */
        fun setCancelButton(text: Int) { buttons[1] = text to { cancel() } }

        fun create(): Dialog {
            val b = AlertDialog.Builder(context).setCancelable(cancelable)
            // A nonzero id wins over text, so setting both shows the resource string; 0 means no
            // id was set.
            if (titleId != 0) b.setTitle(titleId) else b.setTitle(title)
            if (messageId != 0) b.setMessage(messageId) else b.setMessage(message)
            // The button block runs with the DialogInterface as receiver, so it can call cancel()
            // or dismiss() directly; AlertDialog also closes after any button click.
            buttons[0]?.let { (text, f) -> b.setPositiveButton(text) { d, _ -> d.f() } }
            buttons[1]?.let { (text, f) -> b.setNegativeButton(text) { d, _ -> d.f() } }
            buttons[2]?.let { (text, f) -> b.setNeutralButton(text) { d, _ -> d.f() } }
            return b.create()
        }
    }

    /** The option picked in a [ChoiceBuilder] dialog and the button that closed it. */
    class Choice(val buttonId: Int, val selection: Int)

    /** A single-choice dialog with two buttons. */
    class ChoiceBuilder {
        private var titleId = 0
        private var items = IntArray(0)
        /**
         * Starts at -1, meaning no option is checked; each tap updates it, so getCheckedItem reads
         * the user's choice after the dialog closes.
         */
        private var checkedItem = -1
        private var positive = 0
        private var negative = 0
        private var listener: (DialogInterface, Boolean) -> Unit = { _, _ -> }

        fun setTitle(title: Int) { titleId = title }
        fun setItems(vararg items: Int) { this.items = items }
        fun setCheckedItem(item: Int) { checkedItem = item }
        fun getCheckedItem(): Int = checkedItem

        /** The listener gets true for the [positive] button, false for the [negative] one. */
        fun setButtons(positive: Int, negative: Int, listener: (DialogInterface, Boolean) -> Unit) {
            this.positive = positive
            this.negative = negative
            this.listener = listener
        }

        fun create(): Dialog {
            val ctx = context
            val labels = Array<CharSequence>(items.size) { ctx.getString(items[it]) }
            val b = AlertDialog.Builder(ctx)
            if (titleId != 0) b.setTitle(titleId)
            // A tap only records the option; the dialog stays open until a button closes it.
            b.setSingleChoiceItems(labels, checkedItem) { _, which -> checkedItem = which }
            if (positive != 0) b.setPositiveButton(positive) { d, _ -> listener(d, true) }
            if (negative != 0) b.setNegativeButton(negative) { d, _ -> listener(d, false) }
            return b.create()
        }
    }

    /** A progress dialog; with a task, [ProgressDialog] runs it. */
    class ProgressBuilder {
        internal var titleId = 0
        internal var messageId = 0
        internal var indeterminate = false
        /**
         * The spinner ignores max and progress; STYLE_HORIZONTAL shows them as a bar.
         */
        internal var style = android.app.ProgressDialog.STYLE_SPINNER
        internal var cancelable = true
        internal var canceledOnTouchOutside = true
        internal var onCancel: (DialogInterface.() -> Unit)? = null
        /**
         * Empty by default, so a builder shown without setTask closes its dialog right after
         * showing it.
         */
        internal var task: Progress.() -> Unit = {}

        fun setTitle(title: Int) { titleId = title }
        fun setMessage(message: Int) { messageId = message }
        fun setIndeterminate(indeterminate: Boolean) { this.indeterminate = indeterminate }
        fun setProgressStyle(style: Int) { this.style = style }
        fun setCancelable(cancelable: Boolean) { this.cancelable = cancelable }
        fun setCanceledOnTouchOutside(cancel: Boolean) { canceledOnTouchOutside = cancel }
        fun setOnCancel(onCancel: DialogInterface.() -> Unit) { this.onCancel = onCancel }

        /** The work the dialog stands for; it runs off the main thread. */
        fun setTask(task: Progress.() -> Unit) { this.task = task }

        fun create(): android.app.ProgressDialog {
            val d = android.app.ProgressDialog(context)
            if (titleId != 0) d.setTitle(titleId)
            if (messageId != 0) d.setMessage(d.context.getString(messageId))
            d.isIndeterminate = indeterminate
            d.setProgressStyle(style)
            d.setCancelable(cancelable)
            d.setCanceledOnTouchOutside(canceledOnTouchOutside)
            // When the dialog is cancelable, Back, and also an outside tap if
            // canceledOnTouchOutside is set, cancels it and runs this block with the dialog as
            // receiver.
            onCancel?.let { f -> d.setOnCancelListener { it.f() } }
            return d
        }

        /** The task's view of its dialog; may be used from any thread. */
        class Progress internal constructor(private val dialog: android.app.ProgressDialog) {
            /**
             * Volatile, so getProgress on any thread sees the task's latest value, even before the
             * main thread has updated the dialog.
             */
            @Volatile
            private var progress = 0

            fun setMax(max: Int) = onUi { dialog.max = max }

            fun setProgress(progress: Int) {
                this.progress = progress
                onUi { dialog.progress = progress }
            }

            fun getProgress(): Int = progress

            fun setMessage(message: CharSequence) = onUi { dialog.setMessage(message) }
        }
    }

    /** Shows the builder's dialog, runs its task off the main thread, and dismisses it at the end. */
    class ProgressDialog(private val builder: ProgressBuilder) {
        /**
         * The whole body goes through onUi, so show may be called from any thread while the dialog
         * is still created and shown on the main thread.
         */
        fun show() = onUi {
            val dialog = builder.create()
            dialog.show()
            val progress = ProgressBuilder.Progress(dialog)
            // The task goes to the threads helper's executor, which leaves the main thread free to
            // draw the dialog; cancelling the dialog does not stop the task.
            AppContextHolder.threads.execute {
                try {
                    builder.task(progress)
                } finally {
                    // The finally block dismisses after a normal end or an exception, and the
                    // exception still propagates afterward; the isShowing check skips a dialog
                    // already cancelled or dismissed.
                    onUi { if (dialog.isShowing) dialog.dismiss() }
                }
            }
        }
    }
}
