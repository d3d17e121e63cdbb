/*
 * Stand-in for the Amazon Appstore's in-app purchasing (the Appstore is a host that can't be had
 * here): a store that answers unpaid, on the main thread. It gives product data from the stand-in
 * product table (com.renratia.standin.StoreProducts), refuses every payment (FAILED) and so owns
 * nothing. How it answers a payment is `payment` (refuse); only test code sets another. A sku already
 * bought answers ALREADY_PURCHASED with its receipt. The user's marketplace is the device's country.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.renratia.standin.StoreProducts;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class PurchasingService {
    /** The stand-in is no sandbox of the real store. */
    public static final boolean IS_SANDBOX_MODE = false;

    /** Whether the player pays for a sku: this stand-in refuses every payment. */
    public static Predicate<String> payment = sku -> false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Receipt> receipts = new ArrayList<>();
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        UserData user = new UserData("amzn1.account.standin", Locale.getDefault().getCountry());
        MAIN.post(() -> listener.onUserDataResponse(new UserDataResponse(id, user)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new LinkedHashMap<>();
        for (String sku : skus) {
            StoreProducts.Product p = StoreProducts.find(sku);
            if (p != null) products.put(sku, new Product(p.sku, p.title, p.description, p.formattedPrice));
        }
        MAIN.post(() -> listener.onProductDataResponse(new ProductDataResponse(id, products)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        MAIN.post(() -> {
            Receipt owned;
            synchronized (receipts) {
                owned = receipts.stream().filter(r -> r.getSku().equals(sku)).findFirst().orElse(null);
            }
            if (StoreProducts.find(sku) == null) {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.INVALID_SKU, null));
            } else if (owned != null) {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, owned));
            } else if (!payment.test(sku)) {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null));
            } else {
                Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date());
                synchronized (receipts) {
                    receipts.add(receipt);
                }
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt));
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        List<Receipt> all;
        synchronized (receipts) {
            all = new ArrayList<>(receipts);
        }
        MAIN.post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, all, false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        android.util.Log.i("PurchasingService", "fulfillment of " + receiptId + ": " + result);
    }
}
