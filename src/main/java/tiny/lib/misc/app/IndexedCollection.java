package tiny.lib.misc.app;

import android.support.annotation.NonNull;

import java.util.Collection;

/**
 * Offers direct indexed access in a collection
 */
public interface IndexedCollection<T> extends Collection<T> {
    /**
     * Never returns null.
     */
    @NonNull
    public T get(final int pos);
    public int indexOf(final T item);
}
