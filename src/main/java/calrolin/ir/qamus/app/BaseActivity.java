/*
 * Common base for the app's activities: it gives titles the regular app font and requires two back
 * presses within 2 seconds to leave a task-root activity. It also forwards result code 10 so every
 * activity in the stack closes. In-app purchases go through a BillingClient that is created and
 * set up on the first purchase call, after which the same call is repeated to start the purchase
 * flow.
 */
package calrolin.ir.qamus.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.billing.BillingClient;
import calrolin.ir.qamus.billing.BillingResult;
import calrolin.ir.qamus.billing.Purchase;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.span.CustomTypefaceSpan;
import calrolin.ir.qamus.util.DialogUtils;
import calrolin.ir.qamus.util.ToastUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Request code for the purchase flow; onActivityResult routes results carrying it to the
     * billing client.
     */
    private static int REQUEST_PAYMENT = 11;

    protected Handler handler;
    private boolean exitPending;
    private Toast exitToast;
    private boolean backPressEnabled;
    private BillingClient billingHelper;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitle());
        handler = new Handler();
        backPressEnabled = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from dispose are swallowed so activity teardown always completes.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setTitle(CharSequence sq) {
        // Empty or null titles are passed through unchanged; otherwise the whole text gets one
        // typeface span.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(sq)) {
            SpannableString s = new SpannableString(sq);
            s.setSpan(new CustomTypefaceSpan(AppFont.REGUlAR.getPath()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setTitle(s);
        } else
            super.setTitle(sq);
    }

    @Override
    public void setTitle(@StringRes int resId) {
        setTitle(getString(resId));
    }


    protected Handler getHandler() {
        return handler;
    }

    @Override
    public void onBackPressed() {


        // The default back action runs when the double-press guard is off, when other activities
        // lie below this one, or on the second press inside the window.
        if (!this.backPressEnabled || !isTaskRoot() || exitPending) {
            super.onBackPressed();
            if (exitToast != null)
                exitToast.cancel();
        } else {

            if (backPressEnabled) {
                exitPending = true;
                exitToast = ToastUtils.makeToast(BaseActivity.this, R.string.message_press_back_again_to_exit, Toast.LENGTH_SHORT);
                // After 2000 ms the flag resets, so a later single press warns again instead of
                // exiting.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }

        }
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result code 10 asks every activity in the stack to close
        if (resultCode == 10) {
            // Passing 10 on makes the activity below finish as well, repeating until the stack is
            // empty.
            setResult(resultCode);
            finish();
        } else if (requestCode == REQUEST_PAYMENT) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }


    public void purchase(final ServiceManager.Product product) {
        // The first call only connects; a successful setup calls purchase again, which then takes
        // the else branch. On failure the client is reset to null so the next call retries setup.
        if (billingHelper == null) {
            billingHelper = new BillingClient(this,
                    "YOUR_BILLING_PUBLIC_KEY");
            final MaterialDialog dialog = DialogUtils.showMessage(BaseActivity.this, R.string.message_connect_to_market);
            try {
                billingHelper.startSetup(new BillingClient.BillingSetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        dialog.dismiss();
                        if (result.isSuccess()) {
                            purchase(product);
                        } else {
                            DialogUtils.showMessageRes(BaseActivity.this, R.string.message_connect_to_market_error);
                            billingHelper = null;
                        }
                    }
                });
            } catch (SecurityException ex) {
                // A SecurityException while connecting is reported with the install-market message
                // and the client is discarded.
                DialogUtils.showMessageRes(BaseActivity.this, R.string.message_install_app_after_market);
                billingHelper = null;
            }
        } else {


            BillingClient.PurchaseListener listener = new BillingClient.PurchaseListener() {
                @Override
                public void onPurchase(BillingResult result, final Purchase purchase) {
                    // Cancelled, failed and empty results all give the same failure toast.
                    if (result.isUserCancelled() || !result.isSuccess() || purchase == null) {

                        ToastUtils.makeLongToast(BaseActivity.this, R.string.message_payment_failed)
                                .show();

                    } else {
                        // The product is activated only when the returned SKU matches the
                        // requested one.
                        if (purchase.getSku().equals(product.getSku())) {
                            ServiceManager.getInstance().setProductActivated(product, true);
                            ToastUtils.makeLongToast(BaseActivity.this, R.string.message_thanks_for_activate);
                        }
                    }
                }
            };
            billingHelper.launchPurchaseFlow(BaseActivity.this, product.getSku(), REQUEST_PAYMENT, listener, PurchasePayload.create(this));
        }

    }
}
