/*
 * One point on a map, with an image, x/y position, price text, IAP state and placement for its
 * price tag.
 */
package com.renratia.lifeshop.model

data class MapLocationModel (
    val packId: String,
    val imageUrl: String,
    val x : Float,
    val y : Float,
    val formattedPrice : String,
    val state: IAPState,

    val pricetag: MapPriceTag
)
