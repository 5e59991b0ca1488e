/*
 * A collection that can be pointed at another collection to draw on.
 */
package tiny.lib.misc.app;

import java.util.Collection;

public interface BackedCollection<T> extends Collection<T> {
    void setBacking(final Collection<?> thingToBackWith);
}
