/*
 * Describes a map with its name, price text, background URL and locations; packId defaults to
 * empty and state to IAPState.none.
 */
package com.renratia.lifeshop.model

data class MapItemModel (

    val packId : String = "",
    val name : String,
    val state: IAPState = IAPState.none,
    val formattedPrice : String,
    val backgroundUrl : String,
    val locations : List<MapLocationModel>

)
