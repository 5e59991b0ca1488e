/*
 * Click handler that moves the wizard to the permission step, whichever view was clicked.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class ScanTypeNextListener(private val builder: Wizard.WizardBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.navigate(WizardActivity.stepPermission)
    }
}
