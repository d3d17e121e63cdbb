/*
 * Request that registers a purchased sku with its receipt for one application.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.Json

/**
 * productId may be left null; applicationId falls back to a fixed package name.
 */
data class RegisterProductRequest(
    @Json(name = "productId") val productId:String?=null,
    @Json(name = "sku") val sku:String,
    @Json(name = "receipt") val receipt:ProductReceipt,
    @Json(name = "applicationId") val applicationId:String = "com.renratia.tocalifeworld"
    )
