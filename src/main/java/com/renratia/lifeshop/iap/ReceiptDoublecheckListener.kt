/*
 * Looks up one SKU in the purchase history and, on a match, stores a PurchaseSuccess in the shared
 * ObjectRef the caller passed in. On a failed query or no match the holder keeps whatever it held.
 * The manager's isDoublecheckingReceiptWithServer flag is cleared only after any result is
 * written.
 */
package com.renratia.lifeshop.iap

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.renratia.lifeshop.model.GooglePayload
import kotlin.jvm.internal.Ref

internal class ReceiptDoublecheckListener(private val manager: GoogleIAPManager,
                                          private val productSku: String,
                                          private val asyncResult: Ref.ObjectRef<PurchaseResult?>): PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(result: BillingResult?,
                                           history: MutableList<PurchaseHistoryRecord>?) {
        if (result!!.responseCode == BillingClient.BillingResponseCode.OK) {
            // Only the first matching record counts; the order ID stays empty, fulfilled is false,
            // and the original JSON plus signature form the Google payload.
            history!!.find { it.sku == productSku }?.apply {
                asyncResult.element = PurchaseSuccess(
                    response = PurchaseResponseCodes.SUCCESS,
                    storeName = manager.storeName,
                    receipt = PurchaseData("",
                        sku,
                        purchaseTime,
                        purchaseToken,
                        PurchaseState.PURCHASED,
                        manager.app.packageName,
                        developerPayload ?: "",
                        originalJson,
                        GooglePayload(originalJson, signature),
                        fulfilled = false)
                )
            }
        }

        manager.isDoublecheckingReceiptWithServer.set(false)
    }
}
