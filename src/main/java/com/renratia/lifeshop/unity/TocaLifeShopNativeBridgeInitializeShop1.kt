package com.renratia.lifeshop.unity

import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnShopDidLoadEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.PurchaseState
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.utils.logDebug
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Runs as a suspend lambda on the caller's scope; shopDidLoad is shared with the caller and its
 * value is what gets reported once loading ends.
 */
internal class TocaLifeShopNativeBridgeInitializeShop1(private val bridge: TocaLifeShopNativeBridge, private val shopDidLoad: Ref.BooleanRef, private val iapManager: IAPProductManager) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val connection = withContext(Dispatchers.IO, TocaLifeShopNativeBridgeInitializeShopLoad(bridge))
    when (connection) {
      ConnectionResult.NoInternet -> {
        logDebug(TocaLifeShopNativeBridge.TAG, "No Internet, can't load")
        // Posted as sticky and returned early, so stored purchases are not processed on this run
        // when there is no connection.
        storeBus.postSticky(OnShopDidLoadEvent(false))
        return
      }
      ConnectionResult.ServerDown -> {
        logDebug(TocaLifeShopNativeBridge.TAG, "Can't reach server, can't load")
        storeBus.postSticky(OnShopDidLoadEvent(false))
        return
      }
      ConnectionResult.Success -> logDebug(TocaLifeShopNativeBridge.TAG, "Internet is ok, will load data")
      else -> {}
    }
    val scenes = bridge.shopManager.refreshUnlockedScenes(true)
    if (scenes == null) {
      // Marks the load as failed but keeps going, so cached content and purchases are still
      // processed.
      shopDidLoad.element = false
    }
    bridge.loadStoreContent(true, false)
    bridge.localDataManager.evaluateUnseenShopContent()
    val shopContent = bridge.shopManager.getShopContent(false, true, null)
    if (bridge.hasUnseenContent()) {
      UnityPlayer.UnitySendMessage("TocaLifeShop", "LifeShopMessageHasUnseenContentChanged", "true")
    }
    val purchases = iapManager.getPurchaseUpdates()
    if (purchases.isNotEmpty()) {
      val existingContent = bridge.localDataManager.getLocalPacksData()
      val registeredSkus = bridge.localDataManager.getRegisteredSkus()
      var hasRegisteredNew = false
      var restoredScenes = ScenesResponse(emptyList(), emptyList())
      // Only completed purchases are claimed; purchases in any other state are ignored here.
      val purchased = purchases.filter { it.purchaseState == PurchaseState.PURCHASED }
      for (purchase in purchased) {
        // SKUs already registered skip the server claim and are only fulfilled.
        if (!registeredSkus.contains(purchase.productId)) {
          val state = existingContent?.packs?.firstOrNull { it.sku == purchase.productId }?.state
          // An already unlocked pack needs no further action
          if (state != IAPState.unlocked) {
            // Try to register this purchase and unlock the content
            val lifeService = LifeServiceFactory.getLifeService(bridge.app, bridge.localDataManager.currentShopEnv())
            val requestDataForServer = RegisterProductRequest(null, purchase.productId, ProductReceipt(iapManager.storeName, purchase.orderId, purchase.payload))
            val registerResponse = lifeService.claimProduct(requestDataForServer)

            if (registerResponse is Success) {
              val packId = registerResponse.data.packId
              val playsetInfo = analyticsPlaysetInfo(packId, bridge.shopManager.getShopContent(false, true, null).packs)
              storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_CONTENT_UNLOCK, mapOf("playset name" to registerResponse.data.packId, "context" to "redemption", "playset info" to playsetInfo)))

              // Fulfill the purchase if it isn't already
              if (!purchase.fulfilled) {
                iapManager.fulfillPurchase(purchase, true)
              }
              hasRegisteredNew = true

              // Records the SKU so later runs take the fulfil-only path.
              bridge.localDataManager.storeRegisteredSkus(setOf(purchase.productId))

              // Collect the scenes and content unlocked by this purchase
              val data = registerResponse.data
              if (data.scenes.isNotEmpty() || data.content.isNotEmpty()) {
                // Accumulates across purchases; the game is notified once after the loop.
                restoredScenes = restoredScenes.plus(ScenesResponse(data.scenes, data.content))
              }
            } else if (registerResponse is Failure && !purchase.fulfilled) {
              iapManager.fulfillPurchase(purchase, false)
            }
          }
        } else if (!purchase.fulfilled) {
          iapManager.fulfillPurchase(purchase, true)
        }
      }

      if (hasRegisteredNew) {
        // Reloads once after the loop rather than once per registered purchase.
        bridge.loadStoreContent(true, true)
      }

      if (restoredScenes.isNotEmpty()) {
        logDebug(TocaLifeShopNativeBridge.TAG, "initializeShop() -> Has unlocked new content from restored purchases. Will notify game.")
        bridge.localDataManager.appendUnlockedScenes(restoredScenes)
        storeBus.postSticky(OnContentHasBeenUnlocked(restoredScenes.scenes, restoredScenes.content))
      }
    }
    // Sent after purchase handling, so listeners see the load result only after unlocks are
    // stored.
    storeBus.postSticky(OnShopDidLoadEvent(shopDidLoad.element))
    if (shopContent.map.isEmpty()) {
      // The load event is already posted; only the image preload is skipped.
      return
    }
    logDebug(TocaLifeShopNativeBridge.TAG, "initializeShop() -> will preload location images")
    val preloads = withContext(scope.coroutineContext, TocaLifeShopNativeBridgeInitializeShopPreload(bridge, shopContent))
    // Waits for every preload to finish before logging that preloading is done.
    preloads.awaitAll()
    logDebug(TocaLifeShopNativeBridge.TAG, "initializeShop() -> did preload location images")
  }
}
