/*
 * Value carrying one required Boolean flag with no default, so every caller must supply it.
 */
package com.renratia.lifeshop.events

data class ShopShouldUpdate(
    val flag: Boolean
)
