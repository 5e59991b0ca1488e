package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.FileSystemScanner

internal fun clearCache() {
    // Clears the cache held by the scanner's content provider.
    FileSystemScanner.instance.contentProvider.clearCache()
}
