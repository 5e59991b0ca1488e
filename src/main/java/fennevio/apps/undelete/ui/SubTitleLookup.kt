/*
 * Finds the subTitle view on every access; a missing view throws NullPointerException.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.TextView
import fennevio.apps.undelete.R

internal class SubTitleLookup(private val view: View) {
    val subTitle: TextView get() = view.findViewById<TextView>(R.id.subTitle)!!
}
