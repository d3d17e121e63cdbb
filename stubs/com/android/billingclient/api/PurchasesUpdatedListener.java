/* Stand-in for Google Play billing (the served 4.0.0 lacks the 2.x-style members the app calls): a listener. */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
