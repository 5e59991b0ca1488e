/*
 * Implementing classes inherit showPurchase. The purchase path and the reward path both end by
 * calling the same onPurchased, and nothing calls it when the user cancels.
 */
package fennevio.apps.undelete.ui.base

import android.app.Activity
import android.support.v7.app.AlertDialog
import fennevio.apps.undelete.R
import fennevio.apps.undelete.util.AppSettings
import tiny.lib.misc.events.EventLogger

/**
 * The purchase gate of every premium action (restore, upload, share, background scanning, the
 * app-data "more" rows).
 */
interface PurchaseCapable {

    /**
     * Licensed, onPurchased runs at once. Otherwise a dialog offers to buy the full version
     * (onPurchased runs when the purchase event finds the app licensed) and, when allowReward, to
     * watch an ad instead: rewardCallback gets onPurchased and runs it once the ad granted its
     * reward.
     */
    fun showPurchase(activity: Activity,
                     titleRes: Int = R.string.title_unlock_features,
                     messageRes: Int = R.string.message_unlock_features,
                     buttonRes: Int = R.string.buy,
                     rewardCallback: ((() -> Unit) -> Unit)? = null,
                     allowReward: Boolean = false,
                     onPurchased: () -> Unit = {}) {
        if (AppSettings.INSTANCE.isLicensed()) {
            onPurchased()
            return
        }

        val builder = AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes) { _, _ ->
                    EventLogger.subscribe(PurchaseListener(onPurchased), AppSettings.INSTANCE.getPurchaseAction())
                    // The listener is subscribed just before this call, so a purchase event raised
                    // while purchaseProduct runs is still heard.
                    AppSettings.INSTANCE.purchaseProduct(R.string.managedItemFull)
                }
                .setNegativeButton(android.R.string.cancel, null)
        // The watch-ad button appears only when allowReward is true and a rewardCallback was
        // given; either one alone is not enough.
        if (allowReward && rewardCallback != null) {
            builder.setNeutralButton(R.string.watch_ad) { _, _ -> rewardCallback(onPurchased) }
        }
        builder.show()
    }

    /**
     * Waits for the purchase event that finds the app licensed, then runs the action once.
     */
    private class PurchaseListener(private val onPurchased: () -> Unit) : EventLogger.Listener {
        /**
         * Every purchase event is checked against the licence; events that leave the app
         * unlicensed are ignored and the listener keeps waiting.
         */
        override fun onEvent(event: String, args: Array<Any>?) {
            if (AppSettings.INSTANCE.isLicensed()) {
                // Unsubscribing before onPurchased runs keeps a later event, even one the action
                // itself raises, from running it a second time.
                EventLogger.setSubscribed(this, false, event)
                onPurchased()
            }
        }
    }
}
