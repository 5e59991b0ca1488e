package org.lucasr.smoothie;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Smoothie's ItemManager (org.lucasr.smoothie, not served by Maven Central): for each
 * row view an AsyncListView hands it, the item is looked up in memory first and shown at once;
 * otherwise it is loaded on the manager's thread pool and shown in the row if the row still shows
 * the same item. Preloading of off-screen items is not done.
 */
public final class ItemManager {
    private final ItemLoader<Object, Object> loader;
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The item each row view shows now. */
    private final Map<View, Object> shown = Collections.synchronizedMap(new WeakHashMap<View, Object>());

    @SuppressWarnings("unchecked")
    private ItemManager(ItemLoader<?, ?> loader, int threadPoolSize) {
        this.loader = (ItemLoader<Object, Object>) loader;
        this.executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "smoothie-loader");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Shows the item at position of adapter in itemView, from memory or loaded in the background. */
    void loadItem(final View itemView, final Adapter adapter, final int position) {
        final Object params = loader.getItemParams(adapter, position);
        shown.put(itemView, params);
        final Object cached = loader.loadItemFromMemory(params);
        if (cached != null) {
            loader.displayItem(itemView, cached, true);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (shown.get(itemView) != params) return;
                final Object result = loader.loadItem(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && shown.get(itemView) == params) {
                            loader.displayItem(itemView, result, false);
                        }
                    }
                });
            }
        });
    }

    public static final class Builder {
        private final ItemLoader<?, ?> loader;
        private int threadPoolSize = 2;

        public Builder(ItemLoader<?, ?> loader) {
            this.loader = loader;
        }

        /**
         * enabled is ignored and nothing is preloaded, whereas in Smoothie enabling this makes the
         * manager also load items just past the visible rows.
         */
        public Builder setPreloadItemsEnabled(boolean enabled) {
            return this;
        }

        /**
         * count is ignored as well; in Smoothie it sets how many items beyond the visible ones are
         * preloaded.
         */
        public Builder setPreloadItemsCount(int count) {
            return this;
        }

        public Builder setThreadPoolSize(int size) {
            threadPoolSize = size;
            return this;
        }

        public ItemManager build() {
            return new ItemManager(loader, threadPoolSize);
        }
    }
}
