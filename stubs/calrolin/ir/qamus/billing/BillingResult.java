// Stand-in for the market's billing service (in-app billing result). It answers unpaid: see BillingClient.
package calrolin.ir.qamus.billing;

/**
 * Response of the market: 0 is success, 1 the user cancelled, anything else an error.
 */
public class BillingResult {
    private final int response;

    BillingResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isUserCancelled() {
        return response == 1;
    }
}
