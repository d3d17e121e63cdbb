/*
 * Holds a price in micros, where 1.00 is 1_000_000, with its currency and display text.
 */
package com.renratia.lifeshop.iap

data class Price(val priceMicros: Long, val currency: String, val formatted: String)
