/*
 * Tracks a selection over a backing collection in one of three modes. In normal mode only items
 * flagged true in the recency map are selected. In all mode every backing item is selected. In
 * inverted mode every backing item is selected except those flagged false. The count field is the
 * size and is kept by add, remove and clear rather than computed, while normal-mode iteration
 * follows the order in which items were first flagged and the other two modes walk the backing
 * collection.
 */
package tiny.lib.misc.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import tiny.lib.misc.iterator.FindNextIterator;

class SelectionCollection<T> extends AbstractCollection<T> implements BackedCollection<T> {

    /**
     * Per-item flags: true means selected and false means removed, which is what excludes an item
     * in inverted mode.
     */
    @NonNull
    private final RecencyMap<T> entries = new RecencyMap<>();
    public Collection<?>   backing;
    public boolean         all;
    public boolean         inverted;
    /**
     * Returned by size; add raises it, remove lowers it, and remove leaves inverted mode and
     * empties the map once it reaches zero.
     */
    private int      count;

    public SelectionCollection(final Collection<?> backing) {
        this.backing = backing;
    }

    /**
     * The backing collection is kept; only the flags, the count and the mode are reset.
     */
    @Override
    public void clear() {
        count = 0;
        entries.reset();
        all = false;
        inverted = false;

    }

    public boolean isAll() {
        return all;
    }

    @Override
    public void setBacking(final Collection<?> backing) {
        this.backing = backing;
    }

    @Override
    public boolean contains(@Nullable final Object object) {
        if (object == null) {
            return false;
        }

        if (all) {
            return true;
        }

        // With nothing selected no lookup is needed, and since remove empties the map at zero,
        // leftover flags cannot answer here.
        if (count == 0) {
            return false;
        }
        //noinspection unchecked
        final Boolean check = entries.get((T) object);
        // Normal mode needs a stored true flag, while inverted mode selects anything not flagged
        // false, so an item never seen counts as selected.
        return !inverted ? check != null && check : check == null || check;
    }

    @Override
    public boolean isEmpty() {
        return count == 0;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        if (all) {
            //noinspection unchecked
            return (Iterator<T>) backing.iterator();
        } else if (!inverted) {
            // Keys come out in first-flagged order, and PairIterator drops those flagged false.
            return new PairIterator(entries.orderedKeys().iterator());
        } else {
            // Walks the backing collection, skipping items flagged false.
            return new FilteredIterator((Iterator<T>) backing.iterator());

        }
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public boolean add(final T item) {
        // An item already selected changes nothing; in inverted mode an item flagged false is not
        // contained, so it is counted again and flipped back to true.
        if (!contains(item)) {
            ++count;
            entries.put(item, true);
            return true;
        }
        return false;
    }

    /**
     * Leaving all mode turns into inverted mode with an empty map, so the removed object becomes
     * the only exclusion. When count reaches zero, everything resets to normal mode and true is
     * returned. Otherwise the result is whether the object was marked true before.
     * An object that is not selected changes nothing and false is returned.
     */
    @Override
    public boolean remove(final Object object) {
        if (!contains(object)) {
            return false;
        }
        --count;
        if (all) {
            inverted = true;
            all = false;
            entries.reset();
        }
        if (count == 0) {
            entries.reset();
            inverted = false;
            return true;
        }

        //noinspection unchecked
        return entries.put((T) object, false);
    }

    /**
     * Maps keys to flags, ordered by the stamp each key got when first seen.
     */
    static class RecencyMap<E> {
        @NonNull
        private final HashMap<E, Long> lastUsed = new HashMap<>();
        @NonNull
        private final TreeMap<Pair<E, Long>, Boolean>
                    ordered = new TreeMap<>(new Comparator<Pair<E, Long>>() {
            @Override
            public int compare(@NonNull final Pair<E, Long> lhs, @NonNull final Pair<E, Long> rhs) {
                // Distinct keys order by stamp and equal keys compare as 0, so a lookup must use
                // the key's own stamp; touch and peek both read it from lastUsed, so put and get
                // build the same pair until reset.
                if (!lhs.first.equals(rhs.first)) {
                    return lhs.second < rhs.second ? -1 : 1;
                } else {
                    return 0;
                }
            }
        });

        /**
         * Stamp counter; the first stamp handed out is 1, and reset starts it over.
         */
        private long     clock;

        /**
         * Assigns the next clock value only on a key's first sighting, so a key keeps its place.
         * Example: put A true, put B true, then put A false gives A stamp 1 and B stamp 2, so A
         * still sorts first.
         */
        protected Long touch(final E key) {
            Long stamp = lastUsed.get(key);
            if (stamp == null) {
                lastUsed.put(key, stamp = ++clock);
            }
            return stamp;
        }

        public boolean put(final E key, final boolean value) {
            // True only when the key was already flagged true, so a first put or a put over false
            // returns false.
            final Boolean old = ordered.put(new Pair<>(key, touch(key)), value);
            return old != null && old;
        }

        /**
         * Null when the key has no stamp, meaning it was never flagged since the last reset.
         */
        @Nullable
        public Boolean get(final E key) {
            final Long stamp = peek(key);
            if (stamp != null) {
                return ordered.get(new Pair<>(key, stamp));
            }
            return null;
        }

        private Long peek(final E key) {
            return lastUsed.get(key);
        }

        /**
         * Both maps and the clock are cleared together so stamps and ordered pairs stay in step.
         */
        public void reset() {
            ordered.clear();
            lastUsed.clear();
            clock = 0;
        }

        @NonNull
        public Set<Pair<E, Long>> orderedKeys() {
            return ordered.keySet();
        }
    }

    class FilteredIterator extends FindNextIterator<T> {

        Iterator<T> source;

        public FilteredIterator(final Iterator<T> source) {
            this.source = source;
        }

        @Nullable
        @Override
        protected T computeNext() {
            while (source.hasNext()) {
                final T next = source.next();
                // An absent or true flag means selected in inverted mode.
                final Boolean check = entries.get(next);
                if (check == null || check) {
                    return next;
                }
            }
            // Reached only once the source has no more items.
            return null;
        }
    }

    class PairIterator extends FindNextIterator<T> {
        private Iterator<Pair<T, Long>> pairs;

        public PairIterator(Iterator<Pair<T, Long>> pairs) {
            this.pairs = pairs;
        }

        @Nullable
        @Override
        protected T computeNext() {
            Pair<T, Long> next;
            while (pairs.hasNext()) {
                next = pairs.next();
                // Keys flagged false by remove stay in the map, so contains filters them out here.
                if (next != null && contains(next.first)) {
                    return next.first;
                }
            }
            return null;
        }
    }
}
