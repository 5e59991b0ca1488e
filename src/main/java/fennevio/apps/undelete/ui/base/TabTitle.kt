/*
 * Wraps a spanned string that is rebuilt on each change and forwards every CharSequence call to
 * it, so the same TabTitle object shows new text after setCount.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * A result tab's title: the category name and, once counted, the number of files in it, as
 * "Images (12)", in the given colour. It is a CharSequence, so the pager's title strip shows the
 * current count whenever it is redrawn.
 */
class TabTitle(context: Context, private val title: String, private val color: Int) : CharSequence {
    private var text: CharSequence = colored(title)

    private fun colored(s: String): CharSequence =
            SpannableString(s).apply { setSpan(ForegroundColorSpan(color), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    fun setCount(count: Int) {
        // The colour span is remade to cover the whole new string, count included: "Images" with
        // 12 becomes "Images (12)", 11 characters long.
        text = colored("$title ($count)")
    }

    override val length: Int
        get() = text.length

    override fun get(index: Int): Char = text[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = text.subSequence(startIndex, endIndex)

    override fun toString(): String = text.toString()
}
