/*
 * Places a price tag by x/y coordinates and an integer rotation, and is Serializable.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class MapPriceTag (
    val x : Float,
    val y : Float,
    val rotation : Int
):Serializable
