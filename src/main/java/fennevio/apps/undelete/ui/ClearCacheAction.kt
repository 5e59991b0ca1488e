package fennevio.apps.undelete.ui

import com.squareup.picasso.Picasso
import com.squareup.picasso.clearCache
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal fun clearCache() {
    // Clears the cached thumbnails of the scanner's found files (undeleter://indices/N).
    Injekt.get<Picasso>().clearCache()
}
