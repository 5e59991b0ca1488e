/*
 * Holds one mutable public value and takes equals, hashCode and toString from it, so holders
 * compare and hash by their contents.
 */
package tiny.lib.misc.holder;

import android.support.annotation.NonNull;

public class ValueHolder<E> {
    public E value = null;

    public void setValue(E value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return (value == null) ? "null" : value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ValueHolder<?>) {
            final ValueHolder<?> other = (ValueHolder<?>) o;
            // Reference equality covers two null values; a null value against a non-null one gives
            // false.
            return (other.value == value) || ((value != null) && value.equals(other.value));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (value == null) ? 0 : value.hashCode();
    }
}
