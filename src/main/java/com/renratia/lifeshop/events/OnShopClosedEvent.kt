package com.renratia.lifeshop.events

/**
 * The event describing Life Shop closing
 *
 */
data class OnShopClosedEvent(
    val hasUpdates: Boolean
)
