/*
 * Wraps RatingBar so a callback fires only for rating changes the user makes, not ones set from
 * code.
 */
package fennevio.apps.undelete.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

/**
 * A rating bar that runs the block set with [setOnClick] when the user gives a rating; the
 * rating given is in [getRating].
 */
class ClickableRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RatingBar(context, attrs) {

    fun setOnClick(block: () -> Unit) {
        // Replaces any listener set earlier, since a RatingBar holds only one.
        setOnRatingBarChangeListener { _, _, fromUser -> if (fromUser) block() }
    }
}
