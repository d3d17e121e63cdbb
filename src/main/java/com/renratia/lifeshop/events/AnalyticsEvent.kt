/*
 * Pairs an analytics event name with an optional map of properties. The companion object holds the
 * name strings that callers pass as eventName.
 */
package com.renratia.lifeshop.events

/**
 * Equality and hashing compare both the name and the props map. Props defaults to null, not to an
 * empty map.
 */
data class AnalyticsEvent(
    val eventName: String,
    val props: Map<String, Any>? = null) {

    companion object {
        val STORE_ENTRY: String = "[Life World] Store Entry"
        val STORE_IMPRESSION: String = "[Life World] Store Impression"
        val STORE_CLICK: String = "[Life World] Store Click"
        val STORE_DETAIL_IMPRESSION: String = "[Life World] Store Description Impression"
        val STORE_DETAIL_CLICK: String = "[Life World] Store Description Click"
        val STORE_OUTBOUND_LINK: String = "[Life World] Outbound Link"
        val STORE_CONTENT_UNLOCK: String = "[Life World] Store Content Unlock"
        val STORE_CLOSE: String = "[Life World] Store Close "
        val STORE_PURCHASE_ERROR: String = "[Life World] Purchase Error"
    }
}
