/*
 * Holds one purchase as the app tracks it: the store's order and token fields, a parsed
 * PurchaseState, the Payload model, the original text, and whether it has been fulfilled.
 */
package com.renratia.lifeshop.iap

import com.renratia.lifeshop.model.Payload

data class PurchaseData(val orderId: String,
                        val productId: String,
                        val purchaseTime: Long,
                        val purchaseToken: String,
                        val purchaseState: PurchaseState,
                        val packageName: String,
                        val developerPayload: String,
                        val original: String,
                        val payload: Payload,
                        val fulfilled: Boolean)
