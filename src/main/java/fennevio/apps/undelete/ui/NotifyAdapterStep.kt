/*
 * Refreshes the volume adapter's views and keeps Back and Cancel enabled while Next stays
 * disabled.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class NotifyAdapterStep(private val adapter: WizardActivity.VolumeAdapter) {
    fun configure(builder: Wizard.WizardBuilder) {
        // Redraws the list from the adapter's current data.
        adapter.notifyDataSetChanged()

        builder.setNextEnabled(false)

        builder.setBackEnabled(true)
        builder.setCancelEnabled(true)
    }
}
