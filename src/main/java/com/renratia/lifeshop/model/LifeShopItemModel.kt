/*
 * Groups one shop item's identifiers, type, prices, media, child packs and info label; only state
 * can change after construction.
 */
package com.renratia.lifeshop.model

data class LifeShopItemModel(
    val productId: String,
    val packId: String,
    val sku: String,
    val type: IAPType,
    var state: IAPState,
    val metadata: ShopItemMetadata,
    val thumbnails: List<Media>,
    val medias: List<Media>,
    val childPacks: List<String>,
    val formattedPrice: String,
    val baselinePrice: String,
    val infoModel: InfoLabelViewModel
)
