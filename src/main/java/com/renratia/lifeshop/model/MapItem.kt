/*
 * Wraps the color string of a map item.
 */
package com.renratia.lifeshop.model

data class MapItem (
    val color : String
)
