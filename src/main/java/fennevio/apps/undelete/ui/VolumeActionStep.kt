/*
 * Navigates the wizard straight to the file types step, whatever volume is passed.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.applyVolumeAction(volume: StorageVolume) {
    navigate(WizardActivity.stepFileTypes)
}
