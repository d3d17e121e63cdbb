/* Stand-in for Google Play billing: a product's details, from the stand-in store's product table. */
package com.android.billingclient.api;

import com.renratia.standin.StoreProducts;

public class SkuDetails {
    private final StoreProducts.Product product;

    SkuDetails(StoreProducts.Product product) {
        this.product = product;
    }

    public String getSku() { return product.sku; }
    public String getTitle() { return product.title; }
    public String getDescription() { return product.description; }
    public long getPriceAmountMicros() { return product.priceMicros; }
    public String getPriceCurrencyCode() { return product.currency; }
    public String getPrice() { return product.formattedPrice; }
}
