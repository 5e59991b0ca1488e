package fennevio.apps.undelete.ui

import com.squareup.picasso.Picasso
import l.a.a.a.a_2

/**
 * Typed as a_2 of Picasso; instances can only be created inside this module.
 */
class PicassoProvider internal constructor() : a_2<Picasso>()
