package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume

/**
 * True only for volumes flagged as emulated.
 */
private fun isEmulatedVolume(it: StorageVolume) = it.isEmulated
