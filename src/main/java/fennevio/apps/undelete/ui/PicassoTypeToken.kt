package fennevio.apps.undelete.ui

import com.squareup.picasso.Picasso
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Typed as FullTypeReference of Picasso; instances can only be created inside this module.
 */
class PicassoTypeToken internal constructor() : FullTypeReference<Picasso>()
