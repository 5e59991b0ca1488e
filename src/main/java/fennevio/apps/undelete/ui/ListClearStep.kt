/*
 * Sets the app data scan step's text and clears the list view's contents.
 */
package fennevio.apps.undelete.ui

import android.widget.ListView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class ListClearStep(private val listView: ListView) {
    fun configure(builder: Wizard.WizardBuilder) {
        builder.setText(R.string.wizardAppDataScanText)
        // A null adapter leaves the list view showing no rows.
        listView.adapter = null
    }
}
