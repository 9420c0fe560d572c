// Stand-in for the market's billing service (inventory of owned products). It answers unpaid: it holds no purchase.
package calrolin.ir.qamus.billing;

public class Inventory {

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return false;
    }
}
