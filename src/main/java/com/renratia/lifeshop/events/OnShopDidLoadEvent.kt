package com.renratia.lifeshop.events

/**
 * The event describing Life Shop loading.
 *
 * @param success True if Life Shop was loaded properly
 *                and False otherwise
 */
data class OnShopDidLoadEvent(
    val success: Boolean
)
