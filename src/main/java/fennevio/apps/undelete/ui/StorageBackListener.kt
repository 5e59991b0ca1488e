/*
 * Back button of the volumes step: returns to the scan-type step, so the user can pick another
 * scan mode.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class StorageBackListener(private val builder: Wizard.WizardBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Goes to the scan-type step whichever view was clicked.
        builder.navigate(WizardActivity.stepScanType)
    }
}
