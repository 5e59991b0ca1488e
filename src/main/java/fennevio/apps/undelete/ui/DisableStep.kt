/*
 * Starts the step with Next disabled, then gates it on isEnabled, which always returns true.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.disable() {
    setNextEnabled(false)
    setNextEnabledWhen { b -> isEnabled(b) }
}
