package com.renratia.lifeshop.unity

import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.model.LifeShopServerContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Starts one async preload per location image of the shop map.
private fun CoroutineScope.preloadShopImages(
    bridge: TocaLifeShopNativeBridge,
    shopContent: LifeShopServerContent
): List<Deferred<Unit>> {
    val shopImages: MutableList<String> = mutableListOf()
    shopContent.map.forEach { mapItem ->
        mapItem.locations.forEach {
            shopImages.add(it.imageUrl)
        }
    }

    // One async per URL, in map order; duplicate URLs are preloaded twice, and an empty map
    // returns an empty list.
    return shopImages.map { orderImage ->
        async {
            preloadImage(orderImage, bridge.app.applicationContext)
        }
    }
}
