/*
 * Click handler for the sort dialog. Pressing the button whose id equals option.buttonId sets
 * descending order, and any other button sets ascending. The option's selection becomes the sort
 * mode, and only after both settings are written are the scanner's sorted lists refreshed and a
 * sort-change event logged.
 */
package fennevio.apps.undelete.ui

import android.content.DialogInterface
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import tiny.lib.kt.ext.app.Dialogs
import tiny.lib.misc.events.EventLogger

internal class SortOptionClickListener(private val option: Dialogs.Choice): (DialogInterface, Int) -> Unit {

    override fun invoke(dialog: DialogInterface, which: Int) {
        onOptionSelected(dialog, which)
    }

    fun onOptionSelected(dialog: DialogInterface, which: Int) {
        AppSettings.INSTANCE.setSortOrder(if (which == option.buttonId) AppSettings.INSTANCE.descOrder else AppSettings.INSTANCE.ascOrder)
        AppSettings.INSTANCE.setSortMode(option.selection)

        FileSystemScanner.instance.refreshSortedLists()
        EventLogger.logEvent(ScanActivity.EVENT_SORT_CHANGED, ScanActivity.EVENT_SORT_CHANGED)
    }
}
