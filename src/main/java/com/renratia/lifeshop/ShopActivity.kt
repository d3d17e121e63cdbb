package com.renratia.lifeshop

import android.app.Activity
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.ToggleLoadDialogEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldDialog
import com.renratia.lifeshop.utils.logDebug
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ShopActivity : Activity() {
    /**
     * coroutineScope returns only after every preload finishes, and the loads run concurrently; if
     * one fails, the rest are cancelled and the error is rethrown to loadShop.
     */
    private suspend fun preloadMapImages(urls: List<String>) = coroutineScope {
        urls.map { url ->
            async { preloadImage(url, this@ShopActivity) }
        }
    }

    private suspend fun loadShop(successfullyLoaded: Ref.BooleanRef): Unit {
        // The connectivity check runs on the IO dispatcher so it stays off the main thread.
        val connectionResult =
            withContext(Dispatchers.IO) { NetworkManager.getInstance().isConnected(this@ShopActivity) }
        // Any other result lets loading continue to the version check.
        when (connectionResult) {
            ConnectionResult.ServerDown -> {
                // Every early exit hides the loading dialog before showing its own dialog.
                storeBus.post(ToggleLoadDialogEvent(false))
                LifeDialogManager.getInstance().showDialog(
                    this,
                    DialogType.OFFLINE,
                    AnimationType.FADE,
                    true,
                    ServerDownListener()
                )
                return
            }
            ConnectionResult.NoInternet -> {
                storeBus.post(ToggleLoadDialogEvent(false))
                LifeDialogManager.getInstance().showDialog(
                    this,
                    DialogType.OFFLINE,
                    AnimationType.FADE,
                    true,
                    NoInternetListener()
                )
                return
            }
            else -> {}
        }

        logDebug(TAG, "startLoading() -> We have checked internet")

        if (!checkVersion()) {
            storeBus.post(ToggleLoadDialogEvent(false))
            LifeUpdateWorldDialog(this).show()
            return
        }

        logDebug(TAG, "startLoading() -> We have checked shop version")

        val shopContent = viewModel.getShopContent()

        if (!hasItemsToDisplay(shopContent.packs)) {
            logDebug(TAG,
                "startLoading() -> hasItemsToDisplay returns false: Packs: ${shopContent.packs.map { "[${it.packId}-${it.formattedPrice}-${it.state}]" }}"
            )
            storeBus.post(ToggleLoadDialogEvent(false))
            LifeDialogManager.getInstance().showDialog(
                this@ShopActivity,
                DialogType.STORE_UNAVAILABLE,
                AnimationType.FADE,
                true,
                StoreUnavailableListener()
            )
            return
        }

        // The flag is set once packs pass, so the caller sees true even when the empty-map dialog
        // follows.
        successfullyLoaded.element = true

        val mapModel = viewModel.getMapModel()

        if (mapModel.isEmpty()) {
            storeBus.post(ToggleLoadDialogEvent(false))
            LifeDialogManager.getInstance().showDialog(
                this@ShopActivity,
                DialogType.STORE_UNAVAILABLE,
                AnimationType.FADE,
                true,
                EmptyStoreListener()
            )
            return
        }

        if (!successfullyLoaded.element) {
            return
        }

        // Because preloadMapImages waits for all its loads, startShop runs only after every map
        // image has been preloaded or one has failed.
        preloadMapImages(mapModel)
        startShop()
        storeBus.post(
            AnalyticsEvent(
                AnalyticsEvent.STORE_IMPRESSION, mapOf(
                    "context" to analyticsContext
                )
            )
        )
    }
}
