/*
 * Configures the storage step's title and volume enumeration text, plus the help screen's title
 * and body.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.storage() {
    setTitle(R.string.wizardStorageTitle)
    setText(R.string.wizardStorageEnumText)

    setHelp(R.string.helpStorageScreenTitle, R.string.helpStorageScreen)
}
