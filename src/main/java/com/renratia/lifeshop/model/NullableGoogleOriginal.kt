/*
 * Original part of a Google receipt: store, transaction id and payload, every field nullable.
 */
package com.renratia.lifeshop.model

data class NullableGoogleOriginal(val Store: String?, val TransactionID: String?, val Payload: NullableGooglePayload?)
