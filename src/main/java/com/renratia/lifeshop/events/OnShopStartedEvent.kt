package com.renratia.lifeshop.events

/**
 * The event describing Life Shop starting.
 *
 * @param success True if Life Shop was started properly
 *                and False otherwise
 */
data class OnShopStartedEvent(
    val success: Boolean
)
