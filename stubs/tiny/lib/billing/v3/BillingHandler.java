package tiny.lib.billing.v3;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stand-in for tiny.lib.billing.v3's observer base (Google Play in-app billing): an observer bound
 * to the activity that shows the buy page. The callbacks do nothing here; subclasses override them.
 */
public class BillingHandler implements BillingProcessor.IBillingHandler {
    private final WeakReference<Activity> buyPage;

    public BillingHandler(Activity activity) {
        buyPage = new WeakReference<>(activity);
    }

    public Activity getBuyPageBaseActivity() {
        return buyPage.get();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }
}
