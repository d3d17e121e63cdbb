/*
 * Holds one store product's SKU, texts, Price and optional icon URL.
 */
package com.renratia.lifeshop.iap

data class IAPProductInfo(val sku: String, val description: String?, val price: Price, val title: String, val iconUrl: String? = null)
