/*
 * Receives the SKU details query result and stores it on the manager: the raw list first, then a
 * mapped product list on success, or null on failures other than a disconnect. The manager's
 * gettingProductInfo flag is cleared at the end so another query may start.
 */
package com.renratia.lifeshop.iap

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

internal class ProductInfoListener(private val manager: GoogleIAPManager): SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(result: BillingResult?, skuDetails: MutableList<SkuDetails>?) {
        manager.skuDetails = skuDetails
        when (result!!.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Service disconnected: the product data is left as it is.
            }
            BillingClient.BillingResponseCode.OK -> {
                // Each SKU detail becomes an IAPProductInfo whose Price keeps the micros amount,
                // the currency code and the formatted price string.
                manager.productData = skuDetails!!.map { detail ->
                    with(detail) {
                        IAPProductInfo(
                            sku,
                            description,
                            Price(priceAmountMicros, priceCurrencyCode, price),
                            title
                        )
                    }
                }
            }
            else -> {
                manager.productData = null
            }
        }

        manager.gettingProductInfo.set(false)
    }
}
