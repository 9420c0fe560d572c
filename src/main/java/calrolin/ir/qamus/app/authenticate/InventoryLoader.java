/*
 * Connects to the market billing service, reads which products the user has purchased and records
 * each product's activation in ServiceManager. load creates the client and starts setup. The setup
 * listener then queries the inventory, and the inventory listener updates every Product and
 * reports to the callback. release then disposes of the client and closes the optional progress
 * dialog.
 */
package calrolin.ir.qamus.app.authenticate;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.billing.BillingClient;
import calrolin.ir.qamus.billing.BillingResult;
import calrolin.ir.qamus.billing.Inventory;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.util.DialogUtils;
import calrolin.ir.qamus.util.ResultCallback;

public class InventoryLoader {


    private BillingClient billingClient;
    private MaterialDialog progressDialog;
    private Context context;
    private ResultCallback<Void> callback;
    private boolean showProgress;


    /**
     * Runs only while no client exists. A call made while an earlier load is still in flight is
     * ignored, including its callback. release resets the client to null so that the next load can
     * run.
     */
    public void load(Context context, ResultCallback<Void> callback, boolean showProgress) {
        if (billingClient == null) {
            this.context = context;
            this.callback = callback;
            this.showProgress = showProgress;
            if (showProgress && progressDialog == null) {
                progressDialog = DialogUtils.showMessage(context, R.string.message_connect_to_market);
            }
            billingClient = new BillingClient(context, "YOUR_MARKET_PUBLIC_KEY");
            billingClient.startSetup(setupListener);
        }
    }

    private void release() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        try {
            if (billingClient != null)
                billingClient.dispose();
        } catch (Exception e) {

        }
        billingClient = null;
    }

    private BillingClient.BillingSetupListener setupListener = new BillingClient.BillingSetupListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            // A setup failure reaches the callback only when showProgress was true; a quiet load
            // fails without notifying anyone.
            if (result.isSuccess()) {
                billingClient.queryInventoryAsync(inventoryListener);
            } else {
                release();
                if (showProgress && callback != null)
                    callback.onError(null, context.getResources().getString(R.string.message_connect_to_market_error));
            }
        }
    };

    private BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isSuccess()) {
                // Every Product is written, so a product missing from the inventory is switched
                // off rather than left at an earlier value.
                for (ServiceManager.Product product : ServiceManager.Product.values()) {
                    if (inventory.hasPurchase(product.getSku())) {
                        ServiceManager.getInstance().setProductActivated(product, true);
                    } else {
                        ServiceManager.getInstance().setProductActivated(product, false);
                    }
                }
                if (callback != null)
                    callback.onSuccess(null, "");
            } else {
                if (callback != null)
                    callback.onError(null, context.getResources().getString(R.string.message_connect_to_market_error));
            }
            // Runs after the callback on both outcomes, so the dialog stays visible until the
            // callback returns.
            release();
        }
    };
}
