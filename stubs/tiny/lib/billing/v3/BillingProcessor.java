package tiny.lib.billing.v3;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for Google Play in-app billing (the tiny.lib.billing.v3 wrapper over the Play Store).
 * No store can be reached here: nothing is ever owned, and a purchase ends in onBillingError on
 * every registered observer. Only a test's own call to {@link #setPurchasedForTest} sets or clears
 * a purchase; the app never calls it.
 */
public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);
    }

    /** Play's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final BillingProcessor instance = new BillingProcessor();

    private final Set<String> owned = new CopyOnWriteArraySet<>();
    private final List<IBillingHandler> observers = new CopyOnWriteArrayList<>();

    public static BillingProcessor get() {
        return instance;
    }

    public boolean isPurchased(String productId) {
        return productId != null && owned.contains(productId);
    }

    public void registerObserver(IBillingHandler handler) {
        if (handler != null && !observers.contains(handler))
            observers.add(handler);
    }

    public void unregisterObserver(IBillingHandler handler) {
        if (handler != null)
            observers.remove(handler);
    }

    /** The store is never available. */
    public boolean checkBillingSupported() {
        return false;
    }

    /** Answers unpaid: every observer gets onBillingError. */
    public void purchase(String productId) {
        for (IBillingHandler h : observers)
            h.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
    }

    /** For tests only: owns (or drops) a product and tells the observers as the store would. */
    public void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            owned.add(productId);
            for (IBillingHandler h : observers)
                h.onProductPurchased(productId, new TransactionDetails(productId));
        } else {
            owned.remove(productId);
            for (IBillingHandler h : observers)
                h.onPurchaseHistoryRestored();
        }
    }
}
