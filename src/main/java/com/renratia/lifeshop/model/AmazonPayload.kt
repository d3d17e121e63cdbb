/*
 * Payload form of an Amazon receipt, flagging sandbox purchases.
 */
package com.renratia.lifeshop.model

data class AmazonPayload(
    val receiptId: String,
    val userId: String,
    val isSandbox: Boolean
) : Payload()
