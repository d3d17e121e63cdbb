/*
 * Builds the shop's content: it reads the pack, map and category data saved on the device, or
 * fetches it from the server, and rewrites placeholder image URLs to a screen-density variant. It
 * then sets pack states from version limits and standalone apps, adds store prices, and saves the
 * result for the next call. Server calls that fail with an HTTP error can register an account once
 * and retry. shouldShopUpdate compares the saved data with a fresh server fetch and, on a
 * difference, rebuilds the content and posts ShopShouldUpdate. refreshUnlockedScenes posts newly
 * unlocked scenes and content as a sticky event before saving them.
 */
package com.renratia.lifeshop.shop

import android.app.Application
import android.os.Build
import android.util.DisplayMetrics
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.infoLabelViewModel
import com.renratia.lifeshop.iap.IAPProductInfo
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.packIdsForStandalone
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logError
import com.renratia.lifeshop.utils.logWarning
import retrofit2.HttpException

/**
 * One instance is shared through getInstance, so the cached product list and the lazy device
 * values below live as long as the process and are shared by every caller.
 */
class ShopManager(private val app: Application) {
    // Cached so the IAP product details don't have to be fetched again.
    private var cachedIapProducts: List<IAPProductInfo> = listOf()

    private val iapManager: IAPProductManager = app.getIAPManager()
    private val localDataManager: LocalDataManager = LocalDataManager.getInstance(app)

    /**
     * Read once from the current_layout string resource. Any value other than "phone" or "sw600dp"
     * gives UNKNOWN, and then isCrapPhone and isCrapTablet are both false.
     */
    private val screenType: ScreenType by lazy {
        when (app.getString(R.string.current_layout)) {
            "phone" -> ScreenType.PHONE
            "sw600dp" -> ScreenType.TABLET
            else -> ScreenType.UNKNOWN
        }
    }

    // Maximum heap size in megabytes
    private val maxHeapSize: Long by lazy {
        // Integer division truncates. For example, a maxMemory of 268435456 bytes divides by
        // 1048576 to give 256, which is above the 128 limit, so both flags below are false.
        Runtime.getRuntime().maxMemory() / (1024 * 1024)
    }

    /**
     * True only for a heap of at most 128 MB on a phone layout. It is read only in the pre-O
     * branch of densityUrlKey.
     */
    private val isCrapPhone: Boolean by lazy {
        maxHeapSize <= 128 && screenType == ScreenType.PHONE
    }

    private val isCrapTablet: Boolean by lazy {
        maxHeapSize <= 128 && screenType == ScreenType.TABLET
    }

    private val densityUrlKey: String by lazy {
        // The densityUrlKey depends on device screensize and whether the device
        // is powerful enough to use @2x or if even @1x should be used.
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
                // Old devices
                if (app.resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM && !isCrapPhone) {
                    // Takes priority over the density check, so a tablet with a small heap never
                    // gets "@3x" on old Android versions.
                    if (isCrapTablet) {
                        "@2x"
                    } else if (app.resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                        "@2x"
                    } else {
                        "@3x"
                    }
                } else {
                    "@1x"
                }
            }
            // From O on the heap size plays no part; only densityDpi picks the variant.
            app.resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM -> {
                // Newer devices
                if (app.resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                    "@2x"
                } else {
                    "@3x"
                }
            }
            else -> {
                "@1x"
            }
        }
    }

    /**
     * Never throws a fetch failure. Any failure ends as content with three empty lists, which
     * callers treat as missing data. The recursive call passes false, so at most one registration
     * and one retry happen per call.
     */
    private suspend fun fetchPacksFromServer(createAccountIfNeeded: Boolean = true): LifeShopServerContent {
        val lifeService = LifeServiceFactory.getLifeService(app, localDataManager.currentShopEnv())
        val result = lifeService.getStoreContent(localDataManager.getRequiredVersion())
        return when (result) {
            is Success -> result.data
            is Failure -> {
                logError(TAG, "fetchPacksFromServer($createAccountIfNeeded) -> Exception while fetching packs: ${result.exception.message}")
                // Only an HttpException triggers account creation. Other exceptions, or a call
                // that is already the retry, fall through to the empty result.
                if (result.exception is HttpException && createAccountIfNeeded) {
                    if (registerAccount()) {
                        fetchPacksFromServer(false)
                    } else {
                        // Failed registering, return empty
                        LifeShopServerContent(listOf(), listOf(), listOf())
                    }
                } else {
                    // Exception was not httpexception, or we should not try again, return empty
                    LifeShopServerContent(listOf(), listOf(), listOf())
                }
            }
        }
    }

    // Returns data about all packs, maps and categories for presenting the shop
    suspend fun getShopContent(fromServer: Boolean = false, useCachedIap: Boolean = false, usePrefetchedContent: LifeShopServerContent?): LifeShopServerContent {
        // Content saved on the device is used as it is unless fromServer is set or one of its
        // three lists is empty. Only server or prefetched content goes through the rewriting and
        // state steps below.
        logDebug(TAG, "getShopContent($fromServer, $useCachedIap, ...)")
        var content = localDataManager.getLocalPacksData()
        if (fromServer || content == null || content.packs.isEmpty() || content.categories.isEmpty() || content.map.isEmpty()) {
            // shouldShopUpdate passes its own fresh server fetch here, which avoids a second
            // network request.
            content = usePrefetchedContent ?: fetchPacksFromServer()

            // Set density specific urls
            content.packs.forEach { pack ->
                pack.medias
                        .filter { it.type != MediaType.video && it.type != MediaType.unknown && it.url.contains(DENSITY_KEY, true) }
                        .forEach { media -> media.url = media.url.replace(DENSITY_KEY, densityUrlKey) }

                // Thumbnails are rewritten whatever their type, unlike medias, where video and
                // unknown types keep their placeholder.
                pack.thumbnails
                        .filter { it.url.contains(DENSITY_KEY, true) }
                        .forEach { media -> media.url = media.url.replace(DENSITY_KEY, densityUrlKey) }
            }

            content.map.forEach { map ->
                if (map.background.active.contains(DENSITY_KEY, true)) {
                    map.background.active = map.background.active.replace(DENSITY_KEY, densityUrlKey)
                }
                if (map.background.inactive.contains(DENSITY_KEY, true)) {
                    map.background.inactive = map.background.inactive.replace(DENSITY_KEY, densityUrlKey)
                }

                map.locations.forEach { loc ->
                    if (loc.imageUrl.contains(DENSITY_KEY)) {
                        loc.imageUrl = loc.imageUrl.replace(DENSITY_KEY, densityUrlKey)
                    }
                }
            }

            // Set LifeItems whose requiredVersion is higher than the current version of the app as 'incompatible'
            val requiredVersion = localDataManager.getRequiredVersion()
            // Example: a pack with requiredVersion 5 on an app reporting 4 becomes incompatible.
            // The standalone step below runs after this, so it can overwrite the incompatible
            // state.
            content.packs.forEach { item ->
                if (item.requiredVersion > requiredVersion) {
                    item.state = IAPState.incompatible
                }
            }
            var addedTokenStates = false

            // Set standalone apps
            localDataManager.redeemableApps().forEach { entry ->
                val packForStandalone = packIdsForStandalone(entry.key)
                // Packs already unlocked keep their state. An unlocked standalone app turns its
                // packs redeemable, and any other app state is copied to the pack as is.
                val items = content.packs.filter { packForStandalone.contains(it.packId) && it.state != IAPState.unlocked }
                items.forEach { item ->
                    if (entry.value == IAPState.unlocked) {
                        addedTokenStates = true
                        item.state = IAPState.redeemable
                    } else {
                        item.state = entry.value
                    }
                }
            }

            // The token is propagated only when at least one pack became redeemable in this call.
            if (addedTokenStates) {
                // If we marked any pack as "redeemable", propagate the stored token.
                val token = localDataManager.getToken()
                if (token.isNotBlank()) {
                    localDataManager.setAndPropagateToken(token)
                } else {
                    logDebug(TAG, "Failed to propagate token, it's blank")
                }
            }
        }

        // This catches a failed server fetch, which returns empty lists. Nothing is saved in that
        // case.
        if (content.packs.isEmpty() || content.map.isEmpty() || content.categories.isEmpty()) {
            logDebug(TAG, "getShopContent() -> We are missing necessary data, Is empty? packs: ${content.packs.isEmpty()}, maps: ${content.map.isEmpty()}, categories: ${content.categories.isEmpty()}")
            return LifeShopServerContent(emptyList(), emptyList(), emptyList())
        }

        val skus: MutableList<String> = content.packs.map { it.sku }.toMutableList()
        val baselineSkus: MutableList<String> = content.packs.map { it.baselineSku }.toMutableList()
        // Example: skus [a, b] and baseline skus [a, c] give a single query for [a, b, c].
        val allSkus = (skus + baselineSkus).distinct()

        // The cache is used only when the caller asks for it and it holds something. Otherwise the
        // IAP manager is queried.
        val fetchedIapProducts: List<IAPProductInfo> = if (useCachedIap && cachedIapProducts.isNotEmpty()) {
            cachedIapProducts
        } else {
            logDebug(TAG, "getShopContent() -> Will fetch IAP details from IAP Manager")
            iapManager.getProductInfo(allSkus)
        }

        // An empty product list leaves both the cache and the saved pack data untouched.
        if (fetchedIapProducts.isEmpty()) {
            logWarning(TAG, "getShopContent() -> Failed to get IAP details. Returning empty list.")
            return LifeShopServerContent(emptyList(), emptyList(), emptyList())
        }
        cachedIapProducts = fetchedIapProducts

        // Only locked or incompatible packs show prices. A sku with no matching product also gets
        // an empty string.
        content.packs.forEach { pack ->
            // Set price of pack
            pack.formattedPrice =
                    if (pack.state == IAPState.locked || pack.state == IAPState.incompatible) {
                        fetchedIapProducts.find { it.sku == pack.sku }?.price?.formatted ?: ""
                    } else {
                        ""
                    }
            pack.baselinePrice =
                    if (pack.state == IAPState.locked || pack.state == IAPState.incompatible) {
                        fetchedIapProducts.find { it.sku == pack.baselineSku }?.price?.formatted ?: ""
                    } else {
                        ""
                    }
        }
        // This runs after every state and price is final, because each label model is built from
        // the whole pack list.
        content.packs.forEach { pack -> pack.infoModel = infoLabelViewModel(pack, content.packs) }

        logDebug(TAG, "getShopContent() -> Will set local packs data: packs: ${content.packs.size}, maps: ${content.map.size}, categories: ${content.categories.size}"
        )
        // This saved content is what the next call without fromServer returns, already rewritten
        // and priced.
        localDataManager.setLocalPacksData(content)

        return content
    }

    /**
     * Unlike fetchPacksFromServer, account creation is off by default here. It returns null on any
     * failure that does not end in a successful retry.
     */
    suspend fun refreshUnlockedScenes(createAccountIfNeeded: Boolean = false): ScenesResponse? {
        val lifeService = LifeServiceFactory.getLifeService(app, localDataManager.currentShopEnv())
        val result = lifeService.getUnlockedScenes()

        return when (result) {
            is Success -> {
                val localScenes = localDataManager.getUnlockedScenes()
                // Only entries the server reports that are not saved yet count. Entries removed on
                // the server post nothing, but they disappear from the saved scenes once the
                // response is stored.
                val diffScenes = result.data.scenes - localScenes.scenes
                val diffContent = result.data.content - localScenes.content

                if (diffScenes.isNotEmpty() || diffContent.isNotEmpty()) {
                    // Sticky, so subscribers that register after this post still receive the last
                    // unlock event.
                    storeBus.postSticky(OnContentHasBeenUnlocked(diffScenes, diffContent))
                }

                // Saved after the diff is taken, so the next refresh compares against this
                // response.
                localDataManager.setUnlockedScenes(result.data)

                result.data
            }
            is Failure -> {
                if (result.exception is HttpException && createAccountIfNeeded) {
                    if (registerAccount()) {
                        refreshUnlockedScenes(false)
                    } else {
                        // Failed registering, return null
                        null
                    }
                } else {
                    // Exception was not httpexception, or we should not try again, return null
                    null
                }
            }
        }
    }

    /**
     * On success it stores the new token, which the retried request in both callers depends on.
     */
    private suspend fun registerAccount(): Boolean {
        logDebug(TAG, "registerAccount() -> env: ${localDataManager.currentShopEnv()}")

        val lifeService = LifeServiceFactory.getLifeService(app, localDataManager.currentShopEnv())
        val deviceId = localDataManager.obscureDeviceId()
        val result = lifeService.createAccount("", "", "", deviceId)

        return when (result) {
            is Success -> {
                logDebug(TAG, "")
                localDataManager.setToken(result.data.token)
                true
            }
            is Failure -> false
        }
    }

    /**
     * Checks standalone-app states first and pack states second; either check alone can trigger
     * the update. The server fetch here never creates an account.
     */
    suspend fun shouldShopUpdate() {
        var shouldUpdate = false

        val localItems = localDataManager.getLocalPacksData(true)
        val serverItems = fetchPacksFromServer(false)

        val localRedeemables = localDataManager.redeemableApps()
        if (localItems != null && localRedeemables.isNotEmpty()) {
            // A pack that needs an update may have another state among the standalone apps.
            if (localItems.packs.any { it.state == IAPState.needsupdate }) {
                // Example: a saved pack is needsupdate, and the standalone app whose pack ids
                // include it now reports unlocked. That state differs from needsupdate, so the
                // shop updates. A pack with no matching app gives null and is skipped.
                localItems.packs.filter { it.state == IAPState.needsupdate }
                        .forEach { item ->
                            // The standalone states are keyed by app id, so the app of this pack is
                            // looked up through its packs.
                            val standaloneState = localRedeemables.entries.firstOrNull { packIdsForStandalone(it.key).contains(item.packId) }?.value
                            if (standaloneState != null
                                    && standaloneState != IAPState.needsupdate) {
                                shouldUpdate = true
                            }
                        }
            }
        }

        // This check runs only when the pack counts match. A failed fetch returns no packs, so it
        // never matches a non-empty saved list.
        if (!shouldUpdate && localItems != null && localItems.packs.size == serverItems.packs.size) {
            // Redeemable, needsupdate and incompatible are local-only states, so for these only a
            // server-side unlocked counts as a change.
            localItems.packs.forEach { item ->
                if (item.state == IAPState.redeemable || item.state == IAPState.needsupdate || item.state == IAPState.incompatible) {
                    // Packs missing from the server list give null here and do not count as a
                    // change.
                    val itemMatch = serverItems.packs.firstOrNull { it.packId == item.packId }
                    if (itemMatch?.state == IAPState.unlocked) {
                        shouldUpdate = true
                        logDebug(TAG, "shouldShopUpdate() -> Yes, because localitem: ${item.packId} was ${item.state} but is now unlocked")
                    }
                } else {
                    val itemMatch = serverItems.packs.firstOrNull { it.packId == item.packId }
                    // For the other states any difference counts, including one where the server
                    // differs from a state set on the device.
                    if (itemMatch != null && itemMatch.state != item.state) {
                        shouldUpdate = true
                        logDebug(TAG, "shouldShopUpdate() -> Yes, because localitem: ${item.packId} was ${item.state} but is now ${itemMatch.state}")
                    }
                }
            }
        }

        if (shouldUpdate) {
            logDebug(TAG, "shouldShopUpdate() -> Shop should update. Will call getShopContent with serveritems")
            // Rebuilds from the fetched content with fresh IAP prices and saves it before the
            // event tells listeners to reload.
            getShopContent(true, false, serverItems)
            logDebug(TAG, "shouldShopUpdate() -> Will post ShopShouldUpdate event")
            storeBus.post(ShopShouldUpdate(true))
        }
    }

    /**
     * Double-checked locking over a volatile field. The Application passed in the first call is
     * the one kept; later arguments are ignored.
     */
    companion object {
        @Volatile
        private var instance: ShopManager? = null

        /**
         * Replaced by densityUrlKey in pack media, thumbnail, map background and location image
         * URLs.
         */
        private const val DENSITY_KEY = "{0}"
        private const val TAG = "ShopManager"

        fun getInstance(app: Application): ShopManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ShopManager(app)
                    }
                }
            }
            return instance!!
        }
    }
}
