/*
 * A plain LruCache; because sizeOf is not overridden, each entry counts as one and maxSize is an
 * entry count.
 */
package tiny.lib.misc.util.cache;

import android.util.LruCache;

/**
 * A cache of at most maxSize (in the units sizeOf gives) that drops the least recently used
 * entries first.
 */
public class MemoryCache<K, V> extends LruCache<K, V> {
    public MemoryCache(int maxSize) {
        super(maxSize);
    }
}
