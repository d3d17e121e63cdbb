/*
 * Result of a successful purchase, carrying its store receipt.
 */
package com.renratia.lifeshop.iap

data class PurchaseSuccess(
    val response: PurchaseResponseCodes,
    val storeName: String,
    val receipt: PurchaseData
) : PurchaseResult()
