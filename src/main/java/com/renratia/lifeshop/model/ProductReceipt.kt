/*
 * Holds a store receipt, mapping its capitalized JSON keys through Moshi names.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.Json

open class ProductReceipt(
    @Json(name = "Store") val Store:String,
    @Json(name = "TransactionID") val TransactionID:String,
    @Json(name = "Payload") val Payload: Payload
)
