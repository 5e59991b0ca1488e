/*
 * Sets the wizard's button label to the try again string.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.tryAgain() {
    setButtonText(R.string.tryAgain)
}
