/*
 * Navigates the wizard straight to the restore type step, whatever volume is passed.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal fun Wizard.WizardBuilder.applyVolumeSelect(volume: StorageVolume) {
    navigate(WizardActivity.stepRestoreType)
}
