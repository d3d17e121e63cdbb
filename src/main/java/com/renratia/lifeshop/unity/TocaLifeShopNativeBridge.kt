package com.renratia.lifeshop.unity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.renratia.events.Events
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.OnShopDidLoadEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform
import com.renratia.lifeshop.extensions.getSafeCursorBoolean
import com.renratia.lifeshop.extensions.getSafeCursorString
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import com.renratia.life.world.LIFE_SERVER_HAS_REGISTERED
import com.renratia.life.world.getLifePrefs
import com.renratia.life.world.obscureDeviceId
import com.renratia.life.world.registerInCloud
import com.renratia.life.world.requestToken
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.PurchaseState
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.network.ConnectionResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import com.unity3d.player.UnityPlayer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Native bridge available for Unity Apps.
 */
class TocaLifeShopNativeBridge(val app: Application) {
    internal val localDataManager: LocalDataManager = LocalDataManager.getInstance(app)
    internal val shopManager: ShopManager = ShopManager.getInstance(app)

    private val coroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext
            get() = job + Dispatchers.Main
    }

    private val job: Job
        get() = SupervisorJob()

    companion object {
        @Volatile
        private var instance: TocaLifeShopNativeBridge? = null

        internal val TAG = TocaLifeShopNativeBridge::class.java.simpleName

        private const val MSG_ON_HAS_UNSEEN_CONTENT = "LifeShopMessageHasUnseenContentChanged"
        private const val MSG_ON_SHOP_CLOSED = "LifeShopMessageShopClosed"
        private const val MSG_ON_SHOP_DID_LOAD = "LifeShopDidLoad"
        private const val MSG_ON_SCENES_UPDATED = "LifeShopMessageScenesUpdated"

        private const val CONTENT_PROVIDER_NAME = "LifeContentProvider"

        private const val UNITY_RECEIVER = "TocaLifeShop"

        @JvmStatic
        fun getInstance(app: Application) =
            instance ?: synchronized(this) {
                instance ?: TocaLifeShopNativeBridge(app).also { instance = it }
            }
    }

    /**
     * Sets the user authentication/registration token, saves it locally and propagates it to other apps.
     */
    fun setToken(token: String) {
        logDebug(TAG, "setToken() called")
        localDataManager.setAndPropagateToken(token)
    }

    /**
     * @return the result of the register call on the first LifeShop content provider of the specified Toca
     * Experience that answers, or false if there is none
     */
    private fun contentProviderRedeem(bundleId: String): Boolean {
        logDebug(TAG, "contentProviderRedeem($bundleId)")
        val activity = UnityPlayer.currentActivity
        val packageManager = activity.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).toTypedArray()

        val packagesWithProviders =
            packages.filter { it.providers != null }.map { it.providers }
        val lifeContentProviders = packagesWithProviders.map { providers ->
            providers.filter { provider ->
                provider.authority?.contains("$bundleId.$CONTENT_PROVIDER_NAME") == true
            }
        }
        for (providers in lifeContentProviders) {
            for (provider in providers) {
                try {
                    val uri = Uri.parse("content://${provider.authority}/register")
                    logDebug(
                        TAG,
                        "Found a content provider (${provider.authority}. Will launch silent redeem flow."
                    )
                    return getSafeCursorBoolean(activity.contentResolver.query(uri, null, null, null, null), false)
                } catch (exception: Exception) {
                    // Ignore and try the next provider
                }
            }
        }

        return false
    }

    private fun modeFromUnityEnv(env: String) = when (env) {
        "Develop" -> ShopMode.DEVELOP
        "Mock" -> ShopMode.MOCK
        "Production" -> ShopMode.PRODUCTION
        "Staging" -> ShopMode.STAGE
        "MOCK" -> ShopMode.MOCK
        else -> ShopMode.STAGE
    }

    /**
     * Initializes the shop and loads the store content.
     * @param environment the unity env, as sent in from Unity
     * @param version the required life-shop api version
     */
    fun initializeShop(environment: String, version: Int) {

        logDebug(
            TAG,
            "initializeShop($environment) called. Will load store content"
        )

        val shopMode = modeFromUnityEnv(environment)
        val iapManager = getIAPManager(app)

        localDataManager.setRequiredVersion(version)
        localDataManager.updateShopEnv(shopMode)

        coroutineScope.async {
            loadShop(iapManager, this)
        }
    }

    /**
     * Loads the shop: connectivity, unlocked scenes, content, unseen content, the purchases the store
     * holds (claimed on the server and fulfilled), then tells the game it loaded and preloads the
     * map's images. shopDidLoad is what gets reported once loading ends.
     */
    private suspend fun loadShop(iapManager: IAPProductManager, scope: CoroutineScope) {
        var shopDidLoad = true
        val connection = withContext(Dispatchers.IO) { NetworkManager.getInstance().isConnected(app) }
        when (connection) {
            ConnectionResult.NoInternet -> {
                logDebug(TAG, "No Internet, can't load")
                // Posted as sticky and returned early, so stored purchases are not processed on this run
                // when there is no connection.
                storeBus.postSticky(OnShopDidLoadEvent(false))
                return
            }
            ConnectionResult.ServerDown -> {
                logDebug(TAG, "Can't reach server, can't load")
                storeBus.postSticky(OnShopDidLoadEvent(false))
                return
            }
            ConnectionResult.Success -> logDebug(TAG, "Internet is ok, will load data")
        }
        val scenes = shopManager.refreshUnlockedScenes(true)
        if (scenes == null) {
            // Marks the load as failed but keeps going, so cached content and purchases are still
            // processed.
            shopDidLoad = false
        }
        loadStoreContent(true, false)
        localDataManager.evaluateUnseenShopContent()
        val shopContent = shopManager.getShopContent(false, true, null)
        if (hasUnseenContent()) {
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_HAS_UNSEEN_CONTENT, "true")
        }
        val purchases = iapManager.getPurchaseUpdates()
        if (purchases.isNotEmpty()) {
            val existingContent = localDataManager.getLocalPacksData()
            val registeredSkus = localDataManager.getRegisteredSkus()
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
                        val lifeService = LifeServiceFactory.getLifeService(app, localDataManager.currentShopEnv())
                        val requestDataForServer = RegisterProductRequest(null, purchase.productId, ProductReceipt(iapManager.storeName, purchase.orderId, purchase.payload))
                        val registerResponse = lifeService.claimProduct(requestDataForServer)

                        if (registerResponse is Success) {
                            val packId = registerResponse.data.packId
                            val playsetInfo = analyticsPlaysetInfo(packId, shopManager.getShopContent(false, true, null).packs)
                            storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_CONTENT_UNLOCK, mapOf("playset name" to registerResponse.data.packId, "context" to "redemption", "playset info" to playsetInfo)))

                            // Fulfill the purchase if it isn't already
                            if (!purchase.fulfilled) {
                                iapManager.fulfillPurchase(purchase, true)
                            }
                            hasRegisteredNew = true

                            // Records the SKU so later runs take the fulfil-only path.
                            localDataManager.storeRegisteredSkus(setOf(purchase.productId))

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
                loadStoreContent(true, true)
            }

            if (restoredScenes.isNotEmpty()) {
                logDebug(TAG, "initializeShop() -> Has unlocked new content from restored purchases. Will notify game.")
                localDataManager.appendUnlockedScenes(restoredScenes)
                storeBus.postSticky(OnContentHasBeenUnlocked(restoredScenes.scenes, restoredScenes.content))
            }
        }
        // Sent after purchase handling, so listeners see the load result only after unlocks are
        // stored.
        storeBus.postSticky(OnShopDidLoadEvent(shopDidLoad))
        if (shopContent.map.isEmpty()) {
            // The load event is already posted; only the image preload is skipped.
            return
        }
        logDebug(TAG, "initializeShop() -> will preload location images")
        val preloads = scope.preloadShopImages(shopContent)
        // Waits for every preload to finish before logging that preloading is done.
        preloads.awaitAll()
        logDebug(TAG, "initializeShop() -> did preload location images")
    }

    /**
     * @return the result of the silent redeem through the content provider matching the provided [bundleId]
     */
    fun simpleRedeem(bundleId: String): Boolean {
        logDebug(TAG, "simpleRedeem($bundleId)")
        return contentProviderRedeem(bundleId)
    }

    fun launchRedeem(bundleId: String) {
        logDebug(TAG, "launchRedeem($bundleId)")
    }

    /**
     * @return a JSON response of the unlocked scenes, including debug unlocks.
     */
    fun listUnlockedScenes(): String {
        val scenes = localDataManager.getUnlockedScenes().plus(localDataManager.getDebugUnlocks())
        val result = jsonparser.adapter(ScenesResponse::class.java).toJson(scenes)
        logDebug(TAG, "listUnlockedScenes() -> found $result")
        return result
    }

    fun getToken(): String = localDataManager.getTokenFromLocalOrOtherApps()

    // region debugging
    fun debugUnlockScene(scene: String) {
        localDataManager.addDebugUnlocks(ScenesResponse(listOf(scene), emptyList()))
    }

    fun debugLockScene(scene: String) {
        localDataManager.removeDebugUnlocks(ScenesResponse(listOf(scene), emptyList()))
    }

    fun debugUnlockContent(content: String) {
        localDataManager.addDebugUnlocks(ScenesResponse(emptyList(), listOf(content)))
    }

    fun debugLockContent(content: String) {
        localDataManager.removeDebugUnlocks(ScenesResponse(emptyList(), listOf(content)))
    }
    // endregion

    fun getDeviceId(): String {
        return obscureDeviceId(UnityPlayer.currentActivity)
    }

    /**
     * Logs the result of an activity and unregisters from the default event bus.
     */
    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        logDebug(
            TAG,
            "Received result from activity: Requestcode: ${event.requestCode}, Resultcode: ${event.resultCode}"
        )
        EventBus.getDefault().unregister(this)
    }

    /**
     * Every time the application pauses or resumes (in Unity), this method must be invoked.
     */
    fun onApplicationPause(paused: Boolean) {
        if (paused) {
            if (storeBus.isRegistered(this)) {
                storeBus.unregister(this)
            }
        } else {
            if (!storeBus.isRegistered(this)) {
                storeBus.register(this)
            }
        }
    }

    /**
     * Invoked when the shop has loaded.
     * In Unity, this message will be [MSG_ON_SHOP_DID_LOAD], with the success state as value.
     */
    @Subscribe(sticky = true)
    fun onShopDidLoadEvent(event: OnShopDidLoadEvent) {
        storeBus.removeStickyEvent(event)
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SHOP_DID_LOAD, event.success.toString())
    }

    /**
     * Invoked every time the shop finishes. There may or may not be any updates from the shop.
     * In Unity, this event will be received with [MSG_ON_SHOP_CLOSED], and the message value will echo the shop
     * update state, i.e. `true` if there are updates, `false` if not.
     */
    @Subscribe(sticky = true)
    fun onShopClosedEvent(event: OnShopClosedEvent) {
        storeBus.removeStickyEvent(event)
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SHOP_CLOSED, event.hasUpdates.toString())
    }

    /**
     * Invoked every time content has been unlocked.
     * In Unity, this event will be received with [MSG_ON_SCENES_UPDATED], and the message value will contain
     * JSON matching [ScenesResponse]
     */
    @Subscribe(sticky = true)
    fun onScenesUpdated(event: OnContentHasBeenUnlocked) {
        val scenes =
            jsonparser.adapter(ScenesResponse::class.java).toJson(ScenesResponse(event.scenes, event.content))
        storeBus.removeStickyEvent(event)
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SCENES_UPDATED, scenes)
    }

    // Starts one async preload per location image of the shop map.
    private fun CoroutineScope.preloadShopImages(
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
        return shopImages.map { imageUrl ->
            async {
                preloadImage(imageUrl, app.applicationContext)
            }
        }
    }

    // region register
    internal suspend fun loadStoreContent(fromServer: Boolean, useCachedIap: Boolean) {
        logDebug(
            TAG,
            "loadStoreContent($fromServer, $useCachedIap)"
        )
        shopManager.getShopContent(fromServer, useCachedIap, null)
    }

    /**
     * Shows the shop.
     * @param analyticsContext the shop analytics context, used to track where the user comes in from
     * @param startMap the scene where the shop will start when opened
     */
    fun showShop(analyticsContext: String, startMap: String) {
        logDebug(TAG, "showShop($analyticsContext, $startMap)")
        val activity = UnityPlayer.currentActivity
        val shopIntent = Intent(activity, ShopActivity::class.java)
        shopIntent.putExtra(ShopActivity.ARG_MAPID, startMap)
        shopIntent.putExtra(ShopActivity.ARG_ANALYTICS_CONTEXT, analyticsContext)
        // The shop's result comes back to the game activity, which posts it on the default bus.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        activity.startActivityForResult(shopIntent, ShopActivity.REQUEST_CODE)
    }

    /**
     * Asks all installed LifeShop content providers for their redeem status, and silently redeems all of them
     * that allow a simple redeem.
     */
    fun redeemAllSimpleRedeems() {
        val activity = UnityPlayer.currentActivity
        val correctEnvironment = mutableListOf<String>()

        val packageManager = activity.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).toTypedArray()
        val packagesWithProviders =
            packages.filter { it.providers != null }.map { it.providers }

        val lifeContentProviders = packagesWithProviders.map { providers ->
            providers.filter { provider ->
                provider.authority?.contains(".$CONTENT_PROVIDER_NAME") == true
            }
        }

        lifeContentProviders.onEach { providers ->
            providers.onEach { provider ->
                try {
                    val uri = Uri.parse("content://${provider.authority}/redeem")
                    val status =
                        getSafeCursorString(activity.contentResolver.query(uri, null, null, null, null), "")
                    if (status == "simple") {
                        correctEnvironment.add(provider.authority)
                    } else {
                        logDebug(
                            TAG,
                            "redeemAllSimpleRedeems() -> Cannot simple redeem ${provider.authority}. Redeem status: $status"
                        )
                    }
                } catch (exception: Exception) {
                    // Ignore and try the next provider
                }
            }
        }

        logDebug(
            TAG,
            "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $correctEnvironment"
        )

        val redeemablePackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).toTypedArray()
        val redeemableProviders =
            redeemablePackages.filter { it.providers != null }.map { it.providers }

        redeemableProviders.onEach { providers ->
            providers.filter {
                correctEnvironment.contains(it?.authority)
            }.onEach { provider ->
                try {
                    val uri = Uri.parse("content://${provider.authority}/register")
                    logDebug(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${provider.authority}.")
                    val registered =
                        getSafeCursorBoolean(activity.contentResolver.query(uri, null, null, null, null), false)
                    logDebug(TAG, "redeemAllSimpleRedeems() -> Is good? $registered")
                } catch (exception: Exception) {
                    // Ignore and try the next provider
                }
            }
        }
    }

    /**
     * Registers the app on the server, unless the platform is Samsung or mock, or it has already registered.
     */
    fun register() {
        val activity = UnityPlayer.currentActivity
        val platform = activity.getCurrentTocaPlatform()

        if (platform != Platform.SAMSUNG && platform != Platform.MOCK) {

            val alreadyRegistered = getLifePrefs(UnityPlayer.currentActivity).getBoolean(
                LIFE_SERVER_HAS_REGISTERED,
                false
            )
            if (alreadyRegistered) {
                logDebug(TAG, "App has already registered on server, will not register on server again")
                return
            }
            coroutineScope.async {
                LifeServerRegistrationHandler.register(UnityPlayer.currentActivity)
            }
        }
    }

    fun hasUnseenContent(): Boolean = localDataManager.hasUnseenContent()

    // endregion
}

/**
 * Registers this app on the life server for the player.
 */
object LifeServerRegistrationHandler {
    /**
     * **register() - Register a player**
     *
     * Requests a token and registers the player in the cloud.
     * Nothing is registered when the token is empty.
     */
    suspend fun register(activity: Activity) {
        // runBlocking holds the calling thread until requestToken returns, even though register itself
        // suspends.
        val token = runBlocking { requestToken(activity.application) }
        if (token.isEmpty()) {
            logWarning(TocaLifeShopNativeBridge.TAG, "register() -> Cannot register, failed to get valid token. Token was empty.")
            return
        }
        // Reached only with a non-empty token.
        registerInCloud(activity.application, token, retryOnUnauthorized = true)
    }
}
