/*
 * Fills a Wizard's builder with two help pages, each a title and a text, and hands back its list
 * of steps. buildPagesWithExit appends a third page whose button navigates past the end.
 */
package fennevio.apps.undelete.modules

import android.view.View
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard

/**
 * Builds the root-help pages that SupportRootActivity shows. The Application registers one with
 * Injekt.
 */
class AffiliateProvider {

    fun buildPages(wizard: Wizard): List<Wizard.WizardBuilder> = pages(wizard).steps

    /** The help pages and a last page whose button leaves the wizard. */
    fun buildPagesWithExit(wizard: Wizard, exitText: Int): List<Wizard.WizardBuilder> = pages(wizard).apply {
        step {
            setTitle(R.string.supportRootExitTitle)
            setText(R.string.supportRootExitText)
            setButtonText(exitText)
            // A step past the last page exits.
            setOnButton(View.OnClickListener { navigate(steps.size) })
        }
    }.steps

    private fun pages(wizard: Wizard) = wizard.builder().apply {
        step {
            setTitle(R.string.supportRootTitle)
            setText(R.string.supportRootText)
        }
        step {
            setTitle(R.string.supportRootHowTitle)
            setText(R.string.supportRootHowText)
        }
    }
}
