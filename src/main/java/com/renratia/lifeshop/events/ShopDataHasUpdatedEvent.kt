/*
 * Value carrying one Boolean, which defaults to true so it can be built with no arguments.
 */
package com.renratia.lifeshop.events

data class ShopDataHasUpdatedEvent(
    val flag: Boolean = true
)
