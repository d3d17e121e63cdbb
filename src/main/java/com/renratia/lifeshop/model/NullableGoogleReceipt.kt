/*
 * Pairs the nullable original Google receipt part with its nullable parsed fields.
 */
package com.renratia.lifeshop.model

data class NullableGoogleReceipt(val original: NullableGoogleOriginal?, val parsed: NullableGoogleParsed?)
