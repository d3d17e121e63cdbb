/*
 * Holds a receipt's raw fields and maps its numeric purchase state to a PurchaseState.
 */
package com.renratia.lifeshop.iap

data class OriginalReceipt(val orderId: String,
                           val packageName: String,
                           val productId: String,
                           val purchaseTime: Long,
                           val purchaseState: Int,
                           val purchaseToken: String
                           ) {

    /**
     * 0 maps to PURCHASED and 1 to CANCELED, and any other code, such as 2, also gives PURCHASED.
     */
    fun parsedPurchaseState(): PurchaseState = when (purchaseState) {
        0 -> PurchaseState.PURCHASED
        1 -> PurchaseState.CANCELED
        else -> PurchaseState.PURCHASED
    }
}
