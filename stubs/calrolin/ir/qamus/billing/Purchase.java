// Stand-in for the market's billing service (a bought product). It answers unpaid: no Purchase is ever made.
package calrolin.ir.qamus.billing;

public final class Purchase {
    private final String sku;

    private Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
