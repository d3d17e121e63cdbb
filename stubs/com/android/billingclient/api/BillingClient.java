/*
 * Stand-in for Google Play billing (the billing service is a host that can't be had here): a store
 * that answers unpaid. It connects at once, gives product details from the stand-in product table
 * (com.renratia.standin.StoreProducts), refuses every payment (the purchase flow ends in ERROR) and
 * so owns nothing. How it answers a payment is `payment` (refuse); only test code sets another.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renratia.standin.StoreProducts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Whether the player pays for a sku: this stand-in refuses every payment. */
    public static Predicate<String> payment = sku -> false;

    /** The purchases the store holds for this player. */
    private static final List<Purchase> owned = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) { this.context = context; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder setChildDirected(int childDirected) { return this; }
        public Builder setUnderAgeOfConsent(int underAgeOfConsent) { return this; }
        public Builder enablePendingPurchases() { return this; }
        /**
         * This builds even without a listener or enablePendingPurchases, whereas Play billing's
         * builder throws in those cases.
         */
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The connection is made at once and the callback runs synchronously, whereas Play billing
     * binds its service and calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(ok());
    }

    /**
     * The callback runs synchronously here, and the sku type in params is ignored.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            StoreProducts.Product product = StoreProducts.find(sku);
            if (product != null) details.add(new SkuDetails(product));
        }
        detailsListener.onSkuDetailsResponse(ok(), details);
    }

    /**
     * The activity is unused here and no purchase screen is shown; only the posted result reaches
     * the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getSku().equals(sku)) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
            }
        }
        main.post(() -> {
            if (!payment.test(sku)) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "Payment refused"), null);
                return;
            }
            Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), context.getPackageName(), sku,
                    System.currentTimeMillis(), UUID.randomUUID().toString());
            synchronized (owned) {
                owned.add(purchase);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(ok(), purchases);
        });
        return ok();
    }

    /**
     * The sku type is ignored here, so every owned purchase is returned whatever its type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(ok(), new ArrayList<>(owned));
        }
    }

    /**
     * The sku type is ignored here, and the callback runs synchronously.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) history.add(new PurchaseHistoryRecord(p));
        }
        historyListener.onPurchaseHistoryResponse(ok(), history);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    ackListener.onAcknowledgePurchaseResponse(ok());
                    return;
                }
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned"));
    }
}
