/*
 * Volume predicate that accepts every storage volume, whatever its properties.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume

internal fun accept(v: StorageVolume) = true
