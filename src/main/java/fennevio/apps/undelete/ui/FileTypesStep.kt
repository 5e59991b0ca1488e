/*
 * Sets up the file-type selection step with its title, prompt text, and a help screen title and
 * body.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.fileTypes() {
    setTitle(R.string.wizardTitleFileTypesToScan)
    setText(R.string.wizardFileTypesToScan)

    setHelp(R.string.helpFileTypesScreenTitle, R.string.helpFileTypesScreen)
}
