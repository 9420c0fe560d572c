// Stand-in for the market's billing service, which is not here. It answers unpaid: setup succeeds,
// the inventory holds no purchase, and a purchase flow ends with an error and no purchase.
// Nothing in it can be set to paid, and it checks no key.
package calrolin.ir.qamus.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingClient {

    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchase(BillingResult result, Purchase purchase);
    }

    public BillingClient(Context context, String publicKey) {
    }

    public void startSetup(BillingSetupListener listener) {
        listener.onSetupFinished(new BillingResult(0));
    }

    public void queryInventoryAsync(InventoryListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(0), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        listener.onPurchase(new BillingResult(6), null);
    }

    /**
     * No market activity is started, so no result is handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
