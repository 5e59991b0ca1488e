/*
 * Configures the scan type step with its title, prompt text, and a help screen title and body.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.scanType() {
    setTitle(R.string.wizardTitleScanType)
    setText(R.string.wizardScanType)

    setHelp(R.string.helpScanTypeScreenTitle, R.string.helpScanTypeScreen)
}
