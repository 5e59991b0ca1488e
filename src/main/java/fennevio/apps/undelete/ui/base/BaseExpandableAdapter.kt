/*
 * Keeps the checked cells of an expandable list in the order they were checked. setCellChecked
 * changes the set and calls the listener; clearSelection empties it and rebinds every row.
 */
package fennevio.apps.undelete.ui.base

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import fennevio.apps.undelete.storage.sqlite.ValueSource

/**
 * An expandable adapter (groups of cells) whose cells can be checked; a checked or cleared cell
 * tells the listener.
 */
abstract class BaseExpandableAdapter<G : AbstractExpandableItemViewHolder, C : AbstractExpandableItemViewHolder> : AbstractExpandableItemAdapter<G, C>() {

    val selectedCells = LinkedHashSet<ValueSource>()

    private var onCellClick: () -> Unit = {}

    fun setOnCellClick(listener: () -> Unit) {
        onCellClick = listener
    }

    fun setCellChecked(cell: ValueSource, checked: Boolean) {
        // Checking a cell twice, or clearing one that is not checked, leaves the set as it was,
        // but the listener is still called.
        if (checked) selectedCells.add(cell) else selectedCells.remove(cell)
        onCellClick()
    }

    fun clearSelection() {
        selectedCells.clear()
        notifyDataSetChanged()
    }
}
