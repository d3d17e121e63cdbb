/*
 * Checks the shop's data side under Robolectric: the native bridge the game calls, catalog loading
 * from a local life server, the store manager each platform picks, price parsing, the packs cache
 * and the token shared through the content provider. Each test starts from a reset AppHost with
 * permissions granted and the configuration initialised, usually builds a ShopHost that opens the
 * game and waits for the bridge's load message, then checks the messages sent to the game, the
 * server's requests or stored values. Store calls are suspend functions answered on the main
 * thread, so they go through await.
 */
package com.renratia

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Uri
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.BillingClient
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.iap.AmazonIAPManager
import com.renratia.lifeshop.iap.GoogleIAPManager
import com.renratia.lifeshop.iap.MockIAPManager
import com.renratia.lifeshop.iap.PurchaseFailed
import com.renratia.lifeshop.iap.PurchaseSuccess
import com.renratia.lifeshop.iap.PurchaseResponseCodes
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.iap.parseAmazonPrice
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.standin.LifeServer
import com.yyxx.buin.activity.MyMainActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * The PlatformSetting shadow lets a test choose the platform through PlatformSetting.value before
 * TocaConfiguration.init reads it, as eachBuildPicksItsStore does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformSetting::class])
class ShopDataTest {
    /**
     * Nullable so tearDown closes only the host a test actually built.
     */
    private var host: ShopHost? = null
    /**
     * Lazy, so the asset is read only by tests that need the catalog: as the server's default
     * catalog and as JSON parsed in the cache test.
     */
    private val catalog by lazy { AppHost.app.assets.open("MockProducts.json").bufferedReader().readText() }

    @Before
    fun setUp() {
        // Reset comes first so each test sees fresh state; the configuration is initialised last,
        // after permissions are granted.
        AppHost.reset()
        AppHost.grantPermissions()
        TocaConfiguration.init(AppHost.app)
    }

    @After
    fun tearDown() {
        // The host's screens are destroyed before the shared settings below are restored; a test
        // without a host skips this.
        host?.close()
        // Restores the platform and a refusing payment predicate, so one test's choices don't
        // reach the next.
        PlatformSetting.value = null
        BillingClient.payment = java.util.function.Predicate { false }
    }

    /**
     * The town pack unlocks two scenes and the hospital pack one; the hospital pack is registered
     * as standalone for the app's own package, which familyAppsAreRedeemedThroughTheirProviders
     * redeems.
     */
    private fun lifeServer(catalogJson: String = catalog) = AppHost.lifeServer(catalogJson,
        packScenes = mapOf("pack.town" to listOf("town.square", "town.park"), "pack.hospital" to listOf("hospital.ward")),
        standalonePacks = mapOf("com.renratia" to listOf("pack.hospital")))

    /** Runs a store call off the main thread while the main thread runs (the stores answer on it). */
    private fun <T> await(block: suspend () -> T): T {
        // The block runs on IO so the main thread stays free to run the store's callbacks while
        // idleUntil drives it, with 10000 as its limit.
        val result = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { block() }
        // Fails the test if the call hasn't finished by the limit; otherwise runBlocking only
        // collects the finished result and rethrows any exception from the block.
        assertTrue(AppHost.idleUntil(10000) { result.isCompleted })
        return runBlocking { result.await() }
    }

    /**
     * Every load message, so tests can count loads (one per initializeShop) and read their true or
     * false argument.
     */
    private fun loaded() = AppHost.messages().filter { it.startsWith("TocaLifeShop.LifeShopDidLoad") }

    @Test
    fun bridgeInMockLoadsTheCatalogAndAnswersTheGame() {
        host = ShopHost("Mock")
        val bridge = host!!.bridge
        // Exactly one load happened and it succeeded.
        assertEquals(listOf("TocaLifeShop.LifeShopDidLoad(true)"), loaded())
        assertTrue(bridge.hasUnseenContent())
        bridge.setToken("token-1")
        assertEquals("token-1", bridge.getToken())
        // The content provider's token path returns the bridge's token in the first column of its
        // first row.
        assertEquals("token-1", AppHost.app.contentResolver.query(Uri.parse("content://com.renratia.LifeContentProvider/token"), null, null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) })
        assertEquals(com.renratia.life.world.obscureDeviceId(AppHost.app), bridge.getDeviceId())
        // The bridge, the world code and the account's data manager all yield one device id.
        assertEquals(bridge.getDeviceId(), LocalDataManager.getInstance(AppHost.app).obscureDeviceId())   // the same id for the account
        // analytics names each leaf pack once, through nested bundles
        val town = await { com.renratia.lifeshop.shop.ShopManager.getInstance(AppHost.app).getShopContent(false, true, null) }.packs.first { it.packId == "pack.town" }
        // Nested bundles: "all" holds pack.town and "more", "more" holds pack.farm; the expected
        // "pack.town,pack.farm" lists only leaf packs, depth first, and never the bundles
        // themselves.
        val nested = listOf(town.copy(packId = "all", childPacks = listOf("pack.town", "more")), town.copy(packId = "more", childPacks = listOf("pack.farm")), town.copy(packId = "pack.farm"), town)
        assertEquals("pack.town,pack.farm", com.renratia.lifeshop.extensions.analyticsPlaysetInfo("all", nested))
        // Unlocking and then locking a debug scene adds it to the unlocked list and takes it out
        // again.
        bridge.debugUnlockScene("debug.scene")
        assertTrue(bridge.listUnlockedScenes().contains("debug.scene"))
        bridge.debugLockScene("debug.scene")
        assertTrue(!bridge.listUnlockedScenes().contains("debug.scene"))
    }

    @Test
    fun bridgeLoadsFromTheServerRegisteringWhenRefused() {
        // The server starts before the host so the staging load reaches it.
        val server = lifeServer()
        host = ShopHost("Staging")
        assertEquals(listOf("TocaLifeShop.LifeShopDidLoad(true)"), loaded())
        // no token yet: the server refused (401), the shop registered and asked again
        assertTrue(server.requests.containsAll(listOf("GET /scenes", "POST /token", "GET /store/google/content")))
        // The "Staging" environment name maps to ShopMode.STAGE.
        assertEquals(ShopMode.STAGE, LocalDataManager.getInstance(AppHost.app).currentShopEnv())
        // a token the game sets is the one the shop sends
        bridge().setToken("game-token-2")
        // The token the game sets is stored in the data manager.
        assertEquals("game-token-2", LocalDataManager.getInstance(AppHost.app).getToken())
    }

    private fun bridge() = host!!.bridge

    @Test
    fun versionBelowTheServersMinimumAsksForTheUpdateAndClosesTheShop() {
        // The minimum version set here makes the shop show the standalone update dialog instead of
        // rows; ShopHost.open's wait also ends on a dialog.
        lifeServer().minimumVersion = "1.0.1"
        host = ShopHost("Staging")
        val shop = host!!.open()
        assertTrue(AppHost.idleUntil { shop.findViewById<android.view.View>(com.renratia.lifeshop.R.id.dialog_standalone_update_button) != null })
        // Closing the update dialog finishes the shop activity.
        shop.findViewById<android.view.View>(com.renratia.lifeshop.R.id.dialog_standalone_close_button).performClick()
        assertTrue(AppHost.idleUntil { shop.isFinishing })
    }

    @Test
    fun eachBuildPicksItsStore() {
        // Each platform name maps to one store manager class; the configuration is initialised
        // again in the loop so it reads the new PlatformSetting.value.
        for ((platform, store) in listOf("GooglePlay" to GoogleIAPManager::class, "Kindle" to AmazonIAPManager::class, "Ziosk" to MockIAPManager::class)) {
            PlatformSetting.value = platform
            TocaConfiguration.init(AppHost.app)
            assertEquals(platform, TocaConfiguration.platform.name)
            assertEquals(store.java, getIAPManager(AppHost.app).javaClass)
        }
    }

    @Test
    fun bridgeReportsNoConnectionAndServerDown() {
        // With no active network the load reports false; the host is closed before the reset so
        // the second round starts clean.
        shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        host = ShopHost("Staging")
        assertEquals(listOf("TocaLifeShop.LifeShopDidLoad(false)"), loaded())
        host!!.close()

        AppHost.reset()
        // A stopped server also makes the load report false.
        lifeServer().stop()
        host = ShopHost("Staging")
        assertEquals(listOf("TocaLifeShop.LifeShopDidLoad(false)"), loaded())
    }

    @Test
    fun unknownEnvironmentIsStaging() {
        // The server is started so the load can finish; an unknown environment name falls back to
        // staging.
        lifeServer()
        host = ShopHost("Somewhere")
        assertEquals(ShopMode.STAGE, LocalDataManager.getInstance(AppHost.app).currentShopEnv())
    }

    @Test
    fun storedPurchasesAreClaimedOnTheServerAndTheScenesReachUnity() {
        val server = lifeServer()
        val game = Robolectric.buildActivity(MyMainActivity::class.java).setup().get()
        // The payment predicate is reset in tearDown.
        BillingClient.payment = java.util.function.Predicate { true }   // this test's player pays
        val store = GoogleIAPManager.getInstance(AppHost.app)
        // Product details are fetched, then the purchase is made from the game activity, before
        // the shop is opened at all.
        await { store.getProductInfo(listOf("com.renratia.life.town")) }
        await { store.requestPurchase("com.renratia.life.town", game) }
        host = ShopHost("Staging")
        // Opening the shop claimed the stored purchase on the server and sent the town's scenes to
        // the game.
        assertTrue(server.requests.contains("POST /claim"))
        assertTrue(AppHost.messages().any { it.startsWith("TocaLifeShop.LifeShopMessageScenesUpdated") && it.contains("town.square") })
        // the token expires: the shop registers again and the player keeps the unlocks
        server.expireToken(LocalDataManager.getInstance(AppHost.app).getToken())
        host!!.bridge.initializeShop("Staging", 1)
        assertTrue(AppHost.idleUntil(10000) { loaded().size == 2 })
        assertEquals(2, server.requests.count { it == "POST /token" })
        assertTrue(host!!.bridge.listUnlockedScenes().contains("town.square"))
    }

    @Test
    fun storesRefuseEveryPurchase() {
        // No payment predicate is set to true here, so each store refuses.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val google = GoogleIAPManager.getInstance(AppHost.app)
        val google1 = await { google.getProductInfo(listOf("com.renratia.life.town")) }
        // The product's formatted price is "$2.99".
        assertEquals("$2.99", google1.single().price.formatted)
        val refused = await { google.requestPurchase("com.renratia.life.town", activity) }
        assertEquals(PurchaseResponseCodes.FAILED, (refused as PurchaseFailed).errorCode)
        // A refused purchase leaves no purchase updates.
        assertTrue(await { google.getPurchaseUpdates() }.isEmpty())

        val amazon = AmazonIAPManager.getInstance(AppHost.app)
        assertEquals(PurchaseResponseCodes.FAILED, (await { amazon.requestPurchase("com.renratia.life.town", activity) } as PurchaseFailed).errorCode)
        val mock = MockIAPManager.getInstance(AppHost.app)
        // The mock store also refuses, answering with a PurchaseFailed.
        assertTrue(await { mock.requestPurchase("com.renratia.life.town", activity) } is PurchaseFailed)
    }

    @Test
    fun amazonPricesInTheDevicesMarketAndAnswersAnOwnedSku() {
        // The locale and the Amazon payment predicate are restored in finally so later tests keep
        // the default market and refusals.
        val default = Locale.getDefault()
        PurchasingService.payment = java.util.function.Predicate { true }   // this test's player pays
        try {
            Locale.setDefault(Locale.GERMANY)
            val amazon = AmazonIAPManager.getInstance(AppHost.app)
            // With the device locale set to Germany the price currency is EUR.
            assertEquals("EUR", await { amazon.getProductInfo(listOf("com.renratia.life.town")) }.single().price.currency)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            assertEquals(PurchaseResponseCodes.SUCCESS, (await { amazon.requestPurchase("com.renratia.life.town", activity) } as PurchaseSuccess).response)
            // Buying the same sku again still answers PurchaseSuccess, but with ALREADY_OWNED.
            assertEquals(PurchaseResponseCodes.ALREADY_OWNED, (await { amazon.requestPurchase("com.renratia.life.town", activity) } as PurchaseSuccess).response)
        } finally {
            Locale.setDefault(default)
            PurchasingService.payment = java.util.function.Predicate { false }
        }
    }

    @Test
    fun amazonPricesAreParsedForTheMarket() {
        // "$4.99" in market US gives 4.99 × 1,000,000 = 4_990_000 micros and currency USD.
        assertEquals(4_990_000L, parseAmazonPrice("US", "$4.99").priceMicros)
        assertEquals("USD", parseAmazonPrice("US", "$4.99").currency)
        // An empty market gives currency "NO_CODE".
        assertEquals("NO_CODE", parseAmazonPrice("", "4.99").currency)
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            // The German form "4,99 €" uses a decimal comma yet gives the same 4_990_000 micros,
            // in EUR.
            assertEquals(4_990_000L, parseAmazonPrice("DE", "4,99 €").priceMicros)
            assertEquals("EUR", parseAmazonPrice("DE", "4,99 €").currency)
        } finally {
            Locale.setDefault(default)
        }
        // An empty price string parses to 0 micros.
        assertEquals(0L, parseAmazonPrice("US", "").priceMicros)
    }

    @Test
    fun packsCacheExpiresAndTheTokenIsSharedWithTheProvider() {
        val data = LocalDataManager.getInstance(AppHost.app)
        // The catalog is parsed with the shared JSON adapter and stored as the packs cache.
        val content = jsonparser.adapter(LifeShopServerContent::class.java).fromJson(catalog)!!
        data.setLocalPacksData(content)
        assertNotNull(data.getLocalPacksData())
        val prefs = AppHost.app.getSharedPreferences("lifeserver", 0)
        // Every stored date field in the cached JSON is rewritten to a past value, making the
        // entry stale.
        val stale = prefs.getString("com.renratia.LifePacksKey", "")!!.replace(Regex("\"date\":\"[^\"]*\""), "\"date\":\"2020-01-01--10:00:00\"")
        prefs.edit().putString("com.renratia.LifePacksKey", stale).commit()
        // The stale entry is still returned when expiry is ignored, but a default read returns
        // null.
        assertNotNull(data.getLocalPacksData(ignoreExpiry = true))
        assertNull(data.getLocalPacksData())

        data.setToken("shared-token")
        // Setting the token also writes it under "lifeserver_token" in the same preferences file.
        assertEquals("shared-token", prefs.getString("lifeserver_token", ""))
    }

    @Test
    fun closedShopAndItsResultReachTheBridgeOnlyWhileTheGameRuns() {
        host = ShopHost("Mock")
        // While the game is paused the sticky close event is held back; once the game resumes the
        // bridge delivers ShopClosed(true).
        host!!.bridge.onApplicationPause(true)
        storeBus.postSticky(OnShopClosedEvent(true))
        assertTrue(AppHost.messages().none { it.contains("LifeShopMessageShopClosed") })
        host!!.bridge.onApplicationPause(false)
        assertTrue(AppHost.messages().contains("TocaLifeShop.LifeShopMessageShopClosed(true)"))
    }

    @Test
    fun familyAppsAreRedeemedThroughTheirProviders() {
        // the app's own provider answers as a family app's does (its package is com.renratia)
        val server = lifeServer()
        // The server maps the app's own package to the hospital pack, so the app's provider
        // answers as the family app would.
        host = ShopHost("Staging")
        // No standalone request is sent here; a direct simpleRedeem for the package returns true
        // and sends one.
        host!!.bridge.redeemAllSimpleRedeems()          // on Google Play the app answers "launch": not simple
        assertTrue(server.requests.none { it == "POST /standalone" })
        assertTrue(host!!.bridge.simpleRedeem("com.renratia"))
        assertTrue(server.requests.contains("POST /standalone"))
    }
}
