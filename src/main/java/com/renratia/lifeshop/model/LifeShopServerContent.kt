/*
 * Holds the server's map entries, packs and categories; its Moshi adapter rejects JSON unless all
 * three lists are present and non-null.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class LifeShopServerContent(val map: List<ServerMapItem>, val packs: List<LifeShopServerItem>, val categories: List<LifeShopCategory>): Serializable
