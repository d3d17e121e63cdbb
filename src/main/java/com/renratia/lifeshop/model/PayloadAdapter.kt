/*
 * Moshi adapter that maps the flat, all-nullable PayloadJson to an AmazonPayload or a
 * GooglePayload, and maps them back.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class PayloadAdapter {

    @FromJson
    fun fromJson(json: PayloadJson): Payload {
        // Amazon wins when all three Amazon fields are set, even if json and signature are also
        // present; otherwise both Google fields are required, or parsing throws.
        return if (json.receiptId != null && json.userId != null && json.isSandbox != null) {
            AmazonPayload(json.receiptId, json.userId, json.isSandbox)
        } else if (json.json != null && json.signature != null) {
            GooglePayload(json.json, json.signature)
        } else {
            throw IllegalArgumentException("Failed to parse payload")
        }
    }

    @ToJson
    fun toJson(payload: Payload): PayloadJson {
        // The fields belonging to the other store are left null in the output.
        return when (payload) {
            is AmazonPayload -> PayloadJson(
                payload.receiptId,
                payload.userId,
                payload.isSandbox
            )
            is GooglePayload -> PayloadJson(
                json = payload.json,
                signature = payload.signature
            )
        }
    }
}
