/*
 * Cancel button of the restore-type step: sends the wizard back to its first step, the welcome
 * screen.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class RestoreTypeCancelListener(private val builder: Wizard.WizardBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Goes back to the start step whichever view was clicked.
        builder.navigate(WizardActivity.stepStart)
    }
}
