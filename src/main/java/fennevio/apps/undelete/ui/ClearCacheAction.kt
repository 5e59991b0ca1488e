package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.FileSystemScanner

private fun clearCache() {
    // Clears the cache held by the scanner's content provider.
    FileSystemScanner.get().contentProvider.clearCache()
}
