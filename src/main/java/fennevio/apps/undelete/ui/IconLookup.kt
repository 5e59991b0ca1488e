/*
 * Finds the icon view on each access; a missing id throws NullPointerException.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.ImageView
import fennevio.apps.undelete.R

internal class IconLookup(private val view: View) {
    val icon: ImageView get() = view.findViewById<View>(R.id.icon)!! as ImageView
}
