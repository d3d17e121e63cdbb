/*
 * Payload form of a Google purchase: JSON plus signature.
 */
package com.renratia.lifeshop.model

data class GooglePayload(val json: String, val signature: String) : Payload()
