/*
 * Adds a welcome step to a wizard builder, with a skip predicate driven by the showStep flag given
 * at construction.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class WelcomeStepConfigurer(private val showStep: Boolean) : (Wizard.WizardBuilder) -> Unit {

    override fun invoke(builder: Wizard.WizardBuilder) = configure(builder)

    fun configure(builder: Wizard.WizardBuilder) {
        with(builder) {
            step {
                title(R.string.wizardWelcomeTitle)
                text(R.string.wizardWelcomeText)
                skipIf {
                    // When showStep is true, it calls show with stepId and returns false, so the
                    // welcome step stays. When showStep is false, it only returns true.
                    if (showStep) show(WizardActivity.stepId)
                    !showStep
                }
            }
        }
    }
}
