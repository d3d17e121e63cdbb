package com.renratia.lifeshop.shop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renratia.lifeshop.extensions.serverMapItemToMapItemModel
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.utils.logDebug

/**
 * [AndroidViewModel] that holds the shop content and gives access to it.
 */
class ShopViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        val TAG: String = ShopViewModel::class.java.simpleName
    }

    /**
     * The latest [LifeShopServerContent] received from the [ShopManager].
     */
    private var data: LifeShopServerContent =
        LifeShopServerContent(emptyList(), emptyList(), emptyList())

    private val shopManager = ShopManager.getInstance(application)

    /**
     * @return a [List] of [MapItemModel]s that will be used to populate the shop's map.
     */
    suspend fun getMapModel() : List<MapItemModel> {
        logDebug(TAG, "getMapModel()")
        // An empty map is taken as not loaded yet, so an empty server map causes a fetch on every
        // call.
        if (data.map.isEmpty()) {
            getShopContent()
        }
        // Map items are built from the packs of the same fetch, so they match the map entries.
        return data.map.serverMapItemToMapItemModel(data.packs)
    }

    /**
     * Get the details of a selected [LifeShopItemModel].
     */
    fun getProductDetail(productId: String) : LifeShopItemModel {
        logDebug(TAG, "getProductDetail($productId)")
        // Check if we have fetched product details earlier.
        val cachedItem = data.packs.first { it.productId == productId }
        logDebug(TAG, "getProductDetail($productId) -> Cached item is: $cachedItem")
        return LifeShopItemModel(cachedItem.productId,
            cachedItem.packId,
            cachedItem.sku,
            cachedItem.type,
            cachedItem.state,
            cachedItem.metadata,
            cachedItem.thumbnails,
            cachedItem.medias,
            cachedItem.childPacks,
            cachedItem.formattedPrice,
            cachedItem.baselinePrice,
            cachedItem.infoModel)
    }

    /**
     * Get the product id mapped for the given [packId]. If not found, will return an empty [String].
     */
    fun getProductIdForPackId(packId: String) : String {
        val item = data.packs.find {
            it.packId == packId
        }
        return item ?.productId ?: ""
    }

    /**
     * Get the [LifeShopServerContent] object from either the local cache or from the server, if
     * available.
     */
    suspend fun getShopContent(useCachedIap: Boolean = false) : LifeShopServerContent {
        logDebug(TAG, "getShopContent()")
        // Replaces data wholesale, so getProductDetail and getProductIdForPackId see only the
        // newest fetch.
        data = shopManager.getShopContent(false, useCachedIap, null)
        return data
    }

    /**
     * Helper function for enabling UI to do certain modifications based on this return value.
     *
     * @return TRUE if none of the [allPacks] listed in [packIds] is locked, FALSE otherwise.
     */
    fun isAllChildpacksUnlocked(packIds: List<String>, allPacks: List<LifeShopServerItem>) : Boolean {
        // Ids in packIds that are missing from allPacks are ignored. An empty packIds gives TRUE.
        return !allPacks.any {
            packIds.contains(it.packId) && it.state == IAPState.locked
        }
    }

    /**
     * Makes the same fetch as getShopContent() with useCachedIap false, but only refreshes data
     * and returns nothing.
     */
    suspend fun updateIapStates() {
        data = shopManager.getShopContent(false,
            false, null)
    }
}
