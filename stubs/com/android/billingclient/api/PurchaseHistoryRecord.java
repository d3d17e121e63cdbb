/* Stand-in for Google Play billing: a past purchase, as the purchase history gives it. */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() { return purchase.getSku(); }
    public long getPurchaseTime() { return purchase.getPurchaseTime(); }
    public String getPurchaseToken() { return purchase.getPurchaseToken(); }
    public String getDeveloperPayload() { return purchase.getDeveloperPayload(); }
    public String getOriginalJson() { return purchase.getOriginalJson(); }
    public String getSignature() { return purchase.getSignature(); }
}
