/*
 * Orders storage volumes by path. Null paths count as empty, so they sort first, and non-volume
 * items throw on the cast.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume
import java.util.Comparator

internal class StorageVolumeNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return (o1 as StorageVolume).path.orEmpty().compareTo((o2 as StorageVolume).path.orEmpty())
    }
}
