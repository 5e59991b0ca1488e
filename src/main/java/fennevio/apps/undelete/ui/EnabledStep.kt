/*
 * Wizard enable condition that ignores the builder and always returns true.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun isEnabled(b: Wizard.WizardBuilder): Boolean {
    return true
}
