/*
 * Serializable pack description whose district, location and character counts can be reassigned
 * after construction.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ShopItemMetadata (
    val name: String,
    val type: PackType,
    val description: String,
    var districts: Int,
    var locations: Int,
    var characters: Int
) : Serializable
