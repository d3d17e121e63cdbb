package com.renratia.lifeshop.unity

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.squareup.moshi.Moshi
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
import com.renratia.lifeshop.utils.logDebug
import com.unity3d.player.UnityPlayer
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic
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
    internal val localDataManager: LocalDataManager = com.renratia.lifeshop.model.LocalDataManager.getInstance(app)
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

        private val TAG = TocaLifeShopNativeBridge::class.java.simpleName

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
                provider.authority?.contains("$bundleId/$CONTENT_PROVIDER_NAME") == true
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

        var fromBackend = true
        localDataManager.setRequiredVersion(version)
        localDataManager.updateShopEnv(shopMode)

        coroutineScope.async {
            fromBackend = withContext(Dispatchers.IO) {
                NetworkManager.getInstance().isConnected(app)
            }
            loadStoreContent(fromBackend, !fromBackend)
        }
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
        val scenes = localDataManager.getUnlockedScenes().plus(localDataManager.debugUnlocks)
        val result = Moshi.Builder().build().adapter(ScenesResponse::class.java).toJson(scenes)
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
        val activity = UnityPlayer.currentActivity
        return obscureDeviceId(activity)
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
            Moshi.Builder().build().adapter(ScenesResponse::class.java).toJson(ScenesResponse(event.scenes, event.content))
        storeBus.removeStickyEvent(event)
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SCENES_UPDATED, scenes)
    }

    // region regsiter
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
        shopIntent.putExtra("shop_map_id", startMap)
        shopIntent.putExtra("analytics_context", analyticsContext)
        activity.startActivityForResult(shopIntent, 755)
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
                provider.authority?.contains("/$CONTENT_PROVIDER_NAME") == true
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
                    val goodnes =
                        getSafeCursorBoolean(activity.contentResolver.query(uri, null, null, null, null), false)
                    logDebug(TAG, "redeemAllSimpleRedeems() -> Is good? $goodnes")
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
                "lifeserver_hasregistered_on_server",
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
