/*
 * Contract for building item views from a Source: views are created for an item at a position and
 * bound with that item plus type values, and the adapter reports how many items there are and each
 * one's type.
 */
package tiny.lib.misc.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates, binds and counts item views for a Source.
 */
public interface ItemAdapter<T> {
    @NonNull
    View newView(@NonNull final Source<T> source, final T item, @Nullable final ViewGroup parent, final  int position);
    void bindView(@NonNull final Source<T> source, @NonNull final T item, final int position, @NonNull View view, final int type, final int uiType);

    int getCount(@NonNull Source<T> source);
    int getItemType(@NonNull Source<T> source, @NonNull final T item, final int position);
}
