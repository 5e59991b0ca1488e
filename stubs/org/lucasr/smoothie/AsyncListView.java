package org.lucasr.smoothie;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Stand-in for Smoothie's AsyncListView (org.lucasr.smoothie, not served by Maven Central): a
 * ListView whose rows, once an ItemManager is set, get their items loaded by that manager.
 */
public class AsyncListView extends ListView {
    private ItemManager itemManager;
    private ListAdapter userAdapter;

    public AsyncListView(Context context) {
        super(context);
    }

    public AsyncListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemManager(ItemManager itemManager) {
        this.itemManager = itemManager;
        if (userAdapter != null) setAdapter(userAdapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        userAdapter = adapter;
        super.setAdapter(itemManager != null && adapter != null ? new ManagedAdapter(adapter, itemManager) : adapter);
    }

    /** Passes every call to the app's adapter and hands each row it makes to the manager. */
    private static final class ManagedAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        private final ItemManager manager;

        ManagedAdapter(ListAdapter adapter, ItemManager manager) {
            this.adapter = adapter;
            this.manager = manager;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = adapter.getView(position, convertView, parent);
            manager.loadItem(view, adapter, position);
            return view;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
