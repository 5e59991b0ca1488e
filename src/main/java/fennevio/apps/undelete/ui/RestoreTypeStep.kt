/*
 * Sets the restore type step's title and prompt text from string resources.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.restoreType() {
    setTitle(R.string.wizardTitleRestoreType)
    setText(R.string.wizardRestoreType)
}
