/*
 * Describes one media entry by id, type and a mutable url; heightRatio defaults to 0.7 and
 * backgroundColor to white.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class Media(
    val id: Int,
    val type: MediaType,
    var url: String,
    val heightRatio : Float = 0.7f,
    val backgroundColor : String = "#ffffff"
):Serializable
