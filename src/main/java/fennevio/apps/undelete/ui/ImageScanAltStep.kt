/*
 * Sets the wizard button label to the image scan string resource.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.imageScanAlt() {
    setButtonText(R.string.imageScan)
}
