/*
 * Labels the wizard's button with the image scan string resource.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.imageScan() {
    setButtonText(R.string.imageScan)
}
