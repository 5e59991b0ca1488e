@file:JvmName("Views")

package tiny.lib.kt.ext

import android.view.View

/** The descendant view with the id, typed as the caller expects. */
@Suppress("UNCHECKED_CAST")
fun <T : View> View.find(id: Int): T = findViewById<View>(id) as T
