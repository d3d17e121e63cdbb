/*
 * Serializable data record for one shop item as served, holding ids, SKUs, type, state, metadata,
 * media lists and ordering numbers; five fields are var, three of them defaulted, so they can be
 * updated after construction.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class LifeShopServerItem(
    val packId: String,
    var productId: String,
    val sku: String,
    val baselineSku: String,
    val type: IAPType,
    var state: IAPState,
    val metadata: ShopItemMetadata,
    val childPacks: List<String>,
    val medias: List<Media>,
    val thumbnails: List<Media>,
    val requiredVersion: Int,
    val priority: Int,
    var formattedPrice: String = "",
    var baselinePrice: String = "",
    var infoModel: InfoLabelViewModel = InfoLabelViewModel(0, 0, 0),
) : Serializable
