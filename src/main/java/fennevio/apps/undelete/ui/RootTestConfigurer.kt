/*
 * Adds the root-test title and text resources to a wizard builder. As a builder function object,
 * it can be passed wherever such a lambda is expected.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal object RootTestConfigurer : (Wizard.WizardBuilder) -> Unit {

    override fun invoke(builder: Wizard.WizardBuilder) = configure(builder)

    fun configure(builder: Wizard.WizardBuilder) {
        with(builder) {
            title(R.string.wizardRootTestTitle)
            text(R.string.wizardRootTestText)
        }
    }
}
