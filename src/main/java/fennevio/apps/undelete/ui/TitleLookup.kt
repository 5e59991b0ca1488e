/*
 * Finds the title view on each access and throws if it is missing.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.TextView
import fennevio.apps.undelete.R

internal class TitleLookup(private val view: View) {
    val title: TextView get() = view.findViewById<TextView>(R.id.title)!!
}
