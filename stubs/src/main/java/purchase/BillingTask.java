package purchase;

/**
 * Stand-in for a billing request of the premium page: 1 looks up the purchases, 8 starts the
 * purchase. Without a ready store client it does nothing, so the answer is always unpaid.
 */
public class BillingTask implements Runnable {
    public final PremiumBilling billing;
    public final int request;

    public BillingTask(PremiumBilling billing, int request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void run() {
        if (!billing.client.isReady()) {
            return;
        }
    }
}
