// Stand-in for the client of Google Play's billing service (not reachable here): a bought item, with a new order id and token.
package vn.com.jm.sdk.util;

import java.util.UUID;

public class Purchase {
    private final String packageName;
    private final String sku;
    private final String developerPayload;
    private final String orderId = "GPA." + UUID.randomUUID();
    private final String token = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();

    Purchase(String packageName, String sku, String developerPayload) {
        this.packageName = packageName;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getPackageName() { return packageName; }

    public String getOrderId() { return orderId; }

    public String getSku() { return sku; }

    public long getPurchaseTime() { return purchaseTime; }

    public int getPurchaseState() { return 0; }

    public String getToken() { return token; }

    public String getDeveloperPayload() { return developerPayload; }

    @Override
    public String toString() {
        return "Purchase{" + sku + ", " + orderId + "}";
    }
}
