/*
 * A vertical LinearLayout that hides itself when empty, shows itself once a child is added, and
 * asks its neighbour view to lay out again on each add or remove.
 */
package fennevio.apps.undelete.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A vertical stack of progress cards: shown only while it holds a card, it takes the room it
 * needs from its neighbour (the main frame beside it), which is laid out again on every change.
 */
class GrowingLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var neighbour: View? = null

    init {
        orientation = VERTICAL
        visibility = View.GONE
    }

    fun setNeighbourView(view: View) {
        neighbour = view
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        cardsChanged()
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        cardsChanged()
    }

    private fun cardsChanged() {
        visibility = if (childCount > 0) View.VISIBLE else View.GONE
        // Until setNeighbourView is called, only the visibility changes.
        neighbour?.requestLayout()
    }
}
