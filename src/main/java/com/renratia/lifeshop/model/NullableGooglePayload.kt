/*
 * Google purchase JSON string and its signature, both allowed to be null.
 */
package com.renratia.lifeshop.model

data class NullableGooglePayload(val json: String?, val signature: String?)
