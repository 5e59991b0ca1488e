/*
 * Base for read-only iterators whose subclass only supplies computeNext; a null result marks the
 * end, so a null element cannot be iterated past.
 */
package tiny.lib.misc.iterator;

import android.support.annotation.Nullable;

import java.util.Iterator;

/**
 * Some simple iterator mechanism
 */
public abstract class FindNextIterator<E> implements Iterator<E> {
    private boolean needsFetch = true;
    @Nullable
    private E nextElement;

    @Nullable
    private E advance(boolean consume) {
        if (needsFetch) {
            nextElement = computeNext();
        }
        // hasNext passes false, so the fetched element is kept for the next call; next passes
        // true, so the following call fetches anew. Any number of hasNext calls before next call
        // computeNext once.
        needsFetch = consume;
        return nextElement;
    }

    @Override
    public boolean hasNext() {
        return advance(false) != null;
    }

    @Override
    @Nullable
    public E next() {
        return advance(true);
    }

    @Override
    public void remove() {
        throw new NoSuchMethodError("FindNextIterator is read only.");
    }

    /**
     * Should contain implementation returning next element
     *
     * @return next element
     */
    @Nullable
    protected abstract E computeNext();

}
