/*
 * Volume predicate that keeps only volumes whose isEmulated flag is set.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume

internal fun isEmulatedVolume(it: StorageVolume) = it.isEmulated
