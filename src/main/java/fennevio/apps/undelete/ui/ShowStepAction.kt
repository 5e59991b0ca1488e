/*
 * Each time it is invoked, it ignores the checked flag, builds a wizard from the held builder and
 * shows the WizardActivity.stepId step.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class ShowStepAction(private val builder: Wizard.WizardBuilder) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) = apply(isChecked)

    fun apply(isChecked: Boolean) {
        builder.build().show(WizardActivity.stepId)
    }
}
