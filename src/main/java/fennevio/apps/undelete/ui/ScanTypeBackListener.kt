/*
 * Click handler that sends the wizard back to the root check step, whichever view was clicked.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class ScanTypeBackListener(private val builder: Wizard.WizardBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.navigate(WizardActivity.stepRootCheck)
    }
}
