/*
 * Result of a failed purchase, optionally carrying its receipt.
 */
package com.renratia.lifeshop.iap

data class PurchaseFailed(
    val errorCode: PurchaseResponseCodes,
    val storeName: String,
    val message: String,
    val receipt: PurchaseData? = null
): PurchaseResult()
