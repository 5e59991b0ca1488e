/*
 * Sets the title and text for the app data scan step and starts it with Next disabled.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.appDataScan() {
    setTitle(R.string.wizardAppDataListTitle)
    setText(R.string.wizardAppDataScanText)
    setNextEnabled(false)
}
