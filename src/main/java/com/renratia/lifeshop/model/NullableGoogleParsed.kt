/*
 * Parsed Google purchase fields, each nullable so any of them may be absent.
 */
package com.renratia.lifeshop.model

data class NullableGoogleParsed(val orderId: String?, val packageName: String?, val productId: String?, val purchaseToken: String?, val service: String?)
