/*
 * Value carrying one required Boolean, hasUpdates; two instances are equal exactly when their
 * values match.
 */
package com.renratia.lifeshop.events

data class ShopShouldCloseEvent(
    val hasUpdates: Boolean
)
