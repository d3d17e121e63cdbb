/* Stand-in for Google Play billing (the served 4.0.0 lacks the 2.x-style members the app calls): a listener. */
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<PurchaseHistoryRecord> history);
}
