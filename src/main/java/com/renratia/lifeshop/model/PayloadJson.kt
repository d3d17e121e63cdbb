/*
 * Flat JSON shape carrying both the Amazon and the Google payload fields, all optional.
 */
package com.renratia.lifeshop.model

data class PayloadJson(
    val receiptId: String? = null,
    val userId: String? = null,
    val isSandbox: Boolean? = null,
    val json: String? = null,
    val signature: String? = null
)
