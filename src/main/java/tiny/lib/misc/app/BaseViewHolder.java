/*
 * Ties a holder to its item view through the view's tag, so the holder can be recovered later from
 * that view with getHolder.
 */
package tiny.lib.misc.app;

import android.view.View;

/**
 * Holds the views of one list item; the item's root view keeps the holder as its tag.
 */
public class BaseViewHolder {
    private final View root;

    public BaseViewHolder(View root) {
        this.root = root;
        root.setTag(this);
    }

    /** The holder of an item view made with a BaseViewHolder. */
    public static BaseViewHolder getHolder(View view) {
        // A view with no tag gives null, and a view tagged with another object makes the cast
        // throw ClassCastException.
        return (BaseViewHolder) view.getTag();
    }

    public View findViewByIdEx(int id) {
        return root.findViewById(id);
    }
}
