/*
 * Serializes Adjust attribution fields to JSON text with the keys Adgroup, Campaign, Creative and
 * Network; a null field is written as an empty string, so all four keys are always present.
 */
package com.renratia.tracking

import org.json.JSONObject

class AdjustProperties(val adgroup: String?,
                       val campaign: String?,
                       val creative: String?,
                       val network: String?) {
    fun toJSON(): String {
        val json = JSONObject()
        return json.put("Adgroup", adgroup ?: "")
                .put("Campaign", campaign ?: "")
                .put("Creative", creative ?: "")
                .put("Network", network ?: "")
                .toString()
    }
}
