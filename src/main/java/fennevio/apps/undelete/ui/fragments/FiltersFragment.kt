/*
 * Shows a single-choice dialog of minimum file sizes for the scan results, stores the picked size
 * in AppSettings.minFileSize and asks FileSystemScanner to rebuild its sorted lists.
 */
package fennevio.apps.undelete.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.format.Formatter
import fennevio.apps.undelete.R
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner

/**
 * The scan results' filter dialog: the smallest size of the files listed. The choice is kept in
 * AppSettings.minFileSize (0 lists every size) and the result lists are rebuilt with it.
 */
class FiltersFragment : DialogFragment() {

    companion object {
        const val TAG = "FiltersFragment"

        /** The size choices, in bytes. */
        private val sizes = longArrayOf(0L, 10L shl 10, 100L shl 10, 1L shl 20, 10L shl 20)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = sizes.map {
            if (it == 0L) getString(R.string.filter_any_size) else "≥ " + Formatter.formatShortFileSize(context, it)
        }.toTypedArray()
        // The ticked row is the largest choice not above the stored size, so a value between
        // choices, say 500 KB, ticks 100 KB; coerceAtLeast only matters for a negative setting,
        // which no choice is under.
        val checked = sizes.indexOfLast { it <= AppSettings.INSTANCE.minFileSize }.coerceAtLeast(0)

        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.filter_min_size)
                .setSingleChoiceItems(labels, checked) { dialog, which ->
                    AppSettings.INSTANCE.minFileSize = sizes[which]
                    // The setting is written before the rebuild so the rebuilt lists already use
                    // the new minimum.
                    FileSystemScanner.instance.refreshSortedLists()
                    dialog.dismiss()
                }
                .create()
    }
}
