package tiny.lib.billing.v3;

/**
 * Stand-in for tiny.lib.billing.v3's purchase record (Google Play in-app billing): the product id
 * of a purchase.
 */
public class TransactionDetails {
    public final String productId;

    public TransactionDetails(String productId) {
        this.productId = productId;
    }
}
