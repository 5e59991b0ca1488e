/*
 * Holds the selected items in the order they were selected. Every change goes through
 * selectionChanged, which rebinds all rows and then calls the listener.
 */
package fennevio.apps.undelete.ui.base

import android.support.v7.widget.RecyclerView

/**
 * A RecyclerView adapter whose items can be selected; every change of the selection rebinds the
 * rows and tells the listener.
 */
abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    val selectedItems = LinkedHashSet<T>()

    private var onItemChanged: () -> Unit = {}

    fun setOnItemChanged(listener: () -> Unit) {
        onItemChanged = listener
    }

    fun isSelected(item: T): Boolean = selectedItems.contains(item)

    fun select(item: T) {
        // add returns false for an item already selected, so a repeated select causes no rebind
        // and no callback.
        if (selectedItems.add(item)) selectionChanged()
    }

    fun toggleSelection(item: T) {
        // remove returns false when the item was absent, which is the case that adds it, so each
        // call flips membership and always notifies.
        if (!selectedItems.remove(item)) selectedItems.add(item)
        selectionChanged()
    }

    fun clearSelection() {
        if (selectedItems.isNotEmpty()) {
            selectedItems.clear()
            selectionChanged()
        }
    }

    private fun selectionChanged() {
        notifyDataSetChanged()
        onItemChanged()
    }
}
