/*
 * Drives the shop's screens under Robolectric: opening at a start map, rows and price labels, item
 * details, buying and redeeming, dialogs, the parental lock and analytics. Each test resets
 * AppHost, builds a ShopHost through shop() so tearDown can close it, opens the ShopActivity and
 * waits with AppHost.idleUntil for views, dialogs or messages to the game. The test object itself
 * subscribes to storeBus between register and unregister calls, collecting AnalyticsEvent and
 * ShopShouldUpdate events in lists. HospitalApp and installHospital put a standalone app, with its
 * redeem activity and content provider, on the device, and its answer field decides how the shop
 * sees that app.
 */
package com.renratia

import android.app.Activity
import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.shop.views.BuyButton
import com.renratia.lifeshop.shop.views.MapPriceTagView
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * Only filled while a test has registered this object on storeBus.
     */
    private val events = mutableListOf<AnalyticsEvent>()
    private var host: ShopHost? = null

    /**
     * Storing the host lets tearDown close it even when an assertion fails first.
     */
    private fun shop(env: String = "Mock") = ShopHost(env).also { host = it }

    /**
     * EventBus delivers to this public subscriber only between storeBus.register(this) and
     * unregister.
     */
    @Subscribe fun onAnalytics(event: AnalyticsEvent) { events.add(event) }
    /**
     * Cleared by returned() before each return to the shop, so its size counts that return's
     * updates only.
     */
    private val updates = mutableListOf<ShopShouldUpdate>()
    @Subscribe fun onShopShouldUpdate(event: ShopShouldUpdate) { updates.add(event) }

    @Before
    fun setUp() {
        // Every test starts from a reset AppHost with permissions granted, then initialises the
        // configuration.
        AppHost.reset()
        AppHost.grantPermissions()
        TocaConfiguration.init(AppHost.app)
    }

    @After
    fun tearDown() {
        // The payment predicate goes back to refusing so later tests' purchases fail by default.
        host?.close()
        BillingClient.payment = java.util.function.Predicate { false }
    }

    /** The map page at the middle of the screen. */
    private fun middlePage(host: ShopHost): View {
        // The map page whose horizontal span holds the map's centre: with a map 1000 wide, a page
        // from 400 to 1400 holds 500.
        val map = host.shop.findViewById<android.view.ViewGroup>(R.id.shop_map)
        // Throws when no page holds the centre, for example before layout, which is why the
        // standalone test wraps it in runCatching.
        return (0 until map.childCount).map { map.getChildAt(it) }.first { it.left <= map.width / 2 && it.right >= map.width / 2 }
    }

    /** The name on the sign of the map page at the middle of the screen. */
    private fun shownPage(host: ShopHost): String =
        middlePage(host).findViewById<android.widget.TextView>(R.id.shop_map_item_sign).text.toString()

    @Test
    fun shopOpensAtTheStartMapWithRowsAndClosingTellsUnity() {
        val host = shop()
        host.open("pack.town")
        // Once the map is visible its middle page is the start pack's.
        assertTrue(AppHost.idleUntil { host.shop.findViewById<View>(R.id.shop_map).visibility == View.VISIBLE })
        assertEquals("Town", shownPage(host))
        val text = host.text()
        // Both row headings appear in the shop's text.
        assertTrue(text, text.contains("PLACES") && text.contains("BUNDLES"))
        // sorted by state (locked, unlocked, incompatible); the standalone Hospital is not sold here
        val places = host.rows()[0].findViewById<android.view.ViewGroup>(R.id.shop_category_list)
        val items = (0 until places.childCount).map { places.getChildAt(it) }
        assertEquals(listOf("Town", "Pets", "Farm", "Office"), items.map { it.findViewById<android.widget.TextView>(R.id.store_item_label).text.toString() })
        // price labels by state: a price, a sale price with the old one, owned, none for a pack this app can't run
        assertEquals(listOf("$2.99", "$1.99 $3.99", "Owned", ""), items.map { it.findViewById<android.widget.TextView>(R.id.store_item_pricetag).text.toString() })
        // the bundle's row tile shows its wide picture
        val bundle = host.rows()[1].findViewById<android.view.ViewGroup>(R.id.shop_category_list).getChildAt(0)
        // The bundle tile's image loads after the rows are shown, so the test waits for it.
        assertTrue(AppHost.idleUntil { bundle.findViewById<android.widget.ImageView>(R.id.shop_item_image).drawable != null })
        host.shop.onBackPressed()
        // Back then close tells the game the shop closed with false.
        host.close()
        assertTrue(AppHost.messages().contains("TocaLifeShop.LifeShopMessageShopClosed(false)"))
        // the shop's result reaches the game activity, which hands it to the bridge
        assertTrue(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(host.bridge))
        shadowOf(host.game).receiveResult(Intent(host.game, com.renratia.lifeshop.ShopActivity::class.java), Activity.RESULT_CANCELED, null)
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(host.bridge))
    }

    @Test
    fun rowTapShowsTheItemDetails() {
        val host = shop()
        host.open()
        host.rowItem("Town").performClick()
        // Tapping a row opens the details with the pack's description.
        assertTrue(host.text(), AppHost.idleUntil { host.text().contains("A whole town to explore.") })
        // the title beside the header picture, the screenshots below the texts and on screen
        val details = host.details()!!.requireView()
        // Each view's visible rectangle in screen coordinates, so overlap and order can be
        // checked.
        fun bounds(id: Int) = android.graphics.Rect().also { details.findViewById<View>(id).getGlobalVisibleRect(it) }
        assertFalse(android.graphics.Rect.intersects(bounds(R.id.detail_header_image), bounds(R.id.detail_header_title)))
        val media = details.findViewById<android.view.ViewGroup>(R.id.detail_media_list)
        // The first media item must start at or below the buy button's bottom and above the media
        // list's height.
        assertTrue(AppHost.idleUntil { media.childCount > 0 && media.getChildAt(0).top in bounds(R.id.detail_header_buy_button).bottom until media.height })
        details.findViewById<View>(R.id.close_button).performClick()
        // The close button removes the details fragment.
        assertTrue(AppHost.idleUntil { host.details() == null })
    }

    @Test
    fun shopButtonsClickOnceOnReleaseAndSignsDrawWhenMadeInCode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A scaleable button in a 200 × 100 frame, touched at y 50.
        val button = com.renratia.lifeshop.shop.views.ScaleableButton(activity)
        activity.setContentView(android.widget.FrameLayout(activity).apply { addView(button, 200, 100) })
        AppHost.idle()
        var clicks = 0
        button.setOnClickListener { clicks++ }
        fun touch(action: Int, x: Float) = button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, 50f, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 100f)
        touch(android.view.MotionEvent.ACTION_UP, 100f)
        // The looper is run forward a second so any click posted after release has run before
        // counting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(1, clicks)
        touch(android.view.MotionEvent.ACTION_DOWN, 100f)
        // Dragged to x 500, outside the 200-wide button, before release: the click count stays 1.
        touch(android.view.MotionEvent.ACTION_MOVE, 500f)   // dragged off, then let go
        touch(android.view.MotionEvent.ACTION_UP, 500f)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(1, clicks)
        // signs and labels made in code draw
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 50, android.graphics.Bitmap.Config.ARGB_8888))
        com.renratia.lifeshop.shop.views.MapSignView(activity).apply { text = "Farm"; layout(0, 0, 100, 50) }.draw(canvas)
        com.renratia.lifeshop.shop.views.MapPriceLabel(activity).apply { text = "$1"; layout(0, 0, 100, 50) }.draw(canvas)
    }

    @Test
    fun detailsOpenedWithoutATransitionShowTheirPriceAndBuyButtonAndClose() {
        val host = shop()
        host.open()
        (host.shop as androidx.fragment.app.FragmentActivity).supportFragmentManager.beginTransaction()
            .add(R.id.container, com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment.newInstance("pack.town"),
                com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment.FRAGMENT_TAG).addToBackStack(null).commit()
        // The fragment is added directly, with no shared-element transition, yet must still show.
        assertTrue(AppHost.idleUntil { host.details()?.view != null })
        val details = host.details()!!.requireView()
        assertEquals(View.VISIBLE, details.visibility)
        // A locked pack shows its original price label.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.detail_header_price_label_original).visibility) // locked: its price
        detailsButton(host).apply { setMode(com.renratia.lifeshop.model.IAPState.unlocked); setMode(com.renratia.lifeshop.model.IAPState.locked) }
        // After switching the button to unlocked and back to locked it is enabled again.
        assertTrue(detailsButton(host).isEnabled)   // owned, then locked again: it can be bought
        details.findViewById<View>(R.id.close_button).performClick()
        assertTrue(AppHost.idleUntil { host.details() == null })
    }

    @Test
    fun buyIsRefusedByTheStoreAndReportedAsAnError() {
        val host = shop()
        host.open()
        // Registered before the buy click so the error's analytics event is collected.
        storeBus.register(this)
        host.rowItem("Town").performClick()
        AppHost.idleUntil { host.details()?.view?.visibility == View.VISIBLE }
        host.details()!!.requireView().findViewById<BuyButton>(R.id.detail_header_buy_button).performClick()
        // With payment refused by default, the purchase error dialog appears.
        assertTrue(AppHost.idleUntil { host.shop.findViewById<View>(R.id.dialog_purchase_error_container)?.visibility == View.VISIBLE })
        storeBus.unregister(this)
        // The error is tracked with the pack's sku.
        assertTrue(events.any { it.eventName == AnalyticsEvent.STORE_PURCHASE_ERROR && it.props?.get("sku") == "com.renratia.life.town" })
    }

    private fun detailsButton(host: ShopHost) = host.details()!!.requireView().findViewById<BuyButton>(R.id.detail_header_buy_button)

    private fun openDetails(host: ShopHost, name: String) {
        host.rowItem(name).performClick()
        assertTrue(AppHost.idleUntil { host.details()?.view?.visibility == View.VISIBLE })
    }

    /** The price tags of the map's laid-out pages, page by page in the order of their locations. */
    private fun mapPriceTags(page: View): List<MapPriceTagView> {
        val found = mutableListOf<MapPriceTagView>()
        // Depth first, in child order; a price tag's own children are not searched.
        fun walk(v: View) { if (v is MapPriceTagView) found.add(v) else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(page)
        return found
    }

    @Test
    fun mapTapShowsThePagesDetails() {
        val host = shop()
        host.open("pack.farm")
        // The sign's price icon on the farm page opens the farm's details.
        host.shop.findViewById<View>(R.id.shop_map_item_sign_price_icon).performClick()
        assertTrue(AppHost.idleUntil { host.text().contains("Animals, fields and a barn.") })
        // The farm is owned in this catalog, so its button reads "Owned".
        assertEquals("Owned", detailsButton(host).text.toString())
    }

    @Test
    fun paidPurchaseIsClaimedTheScenesReachUnityAndTheShopCloses() {
        val server = AppHost.lifeServer(AppHost.app.assets.open("MockProducts.json").bufferedReader().readText(),
            packScenes = mapOf("pack.town" to listOf("town.square")))
        BillingClient.payment = java.util.function.Predicate { true }   // this test's player pays
        val host = shop("Staging")
        host.open()
        openDetails(host, "Town")
        detailsButton(host).performClick()
        // A paid purchase shows the success dialog once the server claim is done.
        assertTrue(AppHost.idleUntil(10000) { host.shop.findViewById<View>(R.id.dialog_purchase_success_container)?.visibility == View.VISIBLE })
        assertTrue(server.requests.contains("POST /claim"))
        // The success button finishes the shop, and the town's scene then reaches the game.
        host.shop.findViewById<View>(R.id.dialog_purchase_success_button).performClick()
        assertTrue(AppHost.idleUntil { host.shop.isFinishing })
        assertTrue(AppHost.messages().any { it.startsWith("TocaLifeShop.LifeShopMessageScenesUpdated") && it.contains("town.square") })
    }

    /** The player's Hospital app, as the system and its provider show it to the shop. */
    class HospitalApp : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            android.database.MatrixCursor(arrayOf("redeem")).apply { addRow(arrayOf(answer)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Shared by every instance and every test, so installHospital resets it to "launch".
         */
        companion object { var answer = "launch" }
    }

    private fun installHospital() {
        HospitalApp.answer = "launch"
        // Installs a package whose only activity is the standalone redeem activity the shop
        // starts.
        shadowOf(AppHost.app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.renratia.tocahospital"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.renratia.tocahospital" }
            activities = arrayOf(android.content.pm.ActivityInfo().apply {
                name = "com.renratia.life.world.StandaloneRedeemActivity"; packageName = "com.renratia.tocahospital"
                applicationInfo = this@apply.applicationInfo ?: android.content.pm.ApplicationInfo().apply { packageName = "com.renratia.tocahospital" } })
        })
        // Registers the provider under the package's authority so the shop can query the app.
        Robolectric.setupContentProvider(HospitalApp::class.java, "com.renratia.tocahospital.LifeContentProvider")
    }

    @Test
    fun standaloneAppsPacksAreRedeemedThroughItsRedeemScreen() {
        installHospital()
        val host = shop()
        host.open("pack.farm")
        // Waits for the farm page's price tags; runCatching keeps the wait going while no page
        // holds the centre yet.
        AppHost.idleUntil(10000) { runCatching { mapPriceTags(middlePage(host)).size >= 2 }.getOrDefault(false) }
        // Tags come in the order of the page's places, so index 1 is the hospital.
        val hospitalTag = mapPriceTags(middlePage(host))[1]   // the farm page (shown first): farm, hospital, office
        hospitalTag.imageView.performClick()
        assertTrue(host.text(), AppHost.idleUntil(10000) { host.text().contains("Comes with the Hospital app.") })
        // A standalone pack that can be redeemed offers "Add" instead of a price.
        assertEquals("Add", detailsButton(host).text.toString())
        fun redeem(code: Int, status: String) {
            detailsButton(host).performClick()
            AppHost.idle()
            // The click must have started the redeem activity for a result; its answer is then fed
            // back with a status extra.
            val redeem = shadowOf(host.shop).nextStartedActivityForResult
            assertEquals("com.renratia.life.world.StandaloneRedeemActivity", redeem.intent.component!!.className)
            shadowOf(host.shop).receiveResult(redeem.intent, code, Intent().putExtra("status", status))
        }
        // each refusal shows the error, once the player has closed the one before
        val error = AppHost.app.getString(R.string.shop_error_invalid_purchase_popup_text)
        // Each cancelled redeem shows the invalid purchase error, which must be closed before the
        // next attempt shows it again.
        repeat(2) {
            redeem(Activity.RESULT_CANCELED, "failed")
            assertTrue(AppHost.idleUntil { host.text().contains(error) })
            host.shop.findViewById<View>(R.id.dialog_close_button).performClick()
            assertTrue(AppHost.idleUntil { !host.text().contains(error) })
        }
        // A result code of 200 with status "ok" counts as redeemed.
        redeem(200, "ok")
        assertTrue(AppHost.idleUntil { host.text().contains("Toca Life: Hospital was added to your world!") })
        host.shop.findViewById<View>(R.id.dialog_redeem_button).performClick()
        // Dismissing the redeemed dialog removes it; closing the shop then reports true to the
        // game.
        assertTrue(AppHost.idleUntil { host.shop.findViewById<View>(R.id.dialog_redeem_button) == null })
        host.close()
        assertTrue(AppHost.messages().contains("TocaLifeShop.LifeShopMessageShopClosed(true)"))
    }

    @Test
    fun returningToTheShopRefreshesItOnlyWhenAPacksStateChanged() {
        installHospital()
        // With "old" the Hospital pack first needs an app update.
        HospitalApp.answer = "old"         // the player's Hospital app is too old: its pack needs an update
        val server = AppHost.lifeServer(AppHost.app.assets.open("MockProducts.json").bufferedReader().readText())
        val host = shop("Staging")
        host.open()
        storeBus.register(this)
        // Pauses and resumes the shop, waits for its new server request and then for up to 2000
        // for update events, returning how many arrived.
        fun returned(): Int {
            updates.clear()
            val asked = server.requests.size
            host.controller.pause().resume()
            assertTrue(AppHost.idleUntil { server.requests.size > asked })
            AppHost.idleUntil(2000) { updates.isNotEmpty() }
            return updates.size
        }
        // Nothing changed between returns, so no update is posted.
        assertEquals(0, returned())         // unchanged: the Office pack, for a newer app, is incompatible only here
        val tags = mapPriceTags(middlePage(host)).size
        HospitalApp.answer = "launch"      // updated meanwhile: its pack can be redeemed
        // Now the Hospital pack can be redeemed: one update is posted.
        assertEquals(1, returned())
        // The wait ends early only if tags were added; the assertion then checks the page's places
        // were drawn again without duplicates.
        AppHost.idleUntil(3000) { mapPriceTags(middlePage(host)).size > tags }
        assertEquals(tags, mapPriceTags(middlePage(host)).size)   // the page's places drawn again, once
        // Refreshed rows still leave out the standalone app's pack but keep Town.
        assertTrue(runCatching { host.rowItem("Hospital") }.isFailure)   // refreshed rows still leave the standalone app's pack out
        host.rowItem("Town")
        storeBus.unregister(this)
    }

    @Test
    fun packForANewerAppAsksForTheUpdateBehindTheParentalLock() {
        val host = shop()
        host.open()
        openDetails(host, "Office")
        detailsButton(host).performClick()
        // A pack for a newer app version asks for the app's update first.
        assertTrue(AppHost.idleUntil { host.shop.findViewById<View>(R.id.dialog_standalone_update_button) != null })
        host.shop.findViewById<View>(R.id.dialog_standalone_update_button).performClick()
        val lock = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Reads the two factors before " =" in the lock's message: "7 × 8 = ?" gives [7, 8],
        // answered with 56.
        val sum = shadowOf(lock).message.toString().substringBefore(" =").split(" × ").map { it.trim().toInt() }
        fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(lock.window!!.decorView)!!.setText("${sum[0] * sum[1]}")
        lock.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // The right answer opens the app's store page.
        val store = shadowOf(host.shop).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=com.renratia", store.dataString)
    }

    @Test
    fun offlineShopShowsItsDialogAndClosesWithIt() {
        val host = shop()
        // The network goes away after the load but before the shop opens, so opening shows the
        // offline dialog.
        shadowOf(AppHost.app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        host.open()
        assertTrue(host.text(), host.text().contains("You are offline."))
        // shown again, it replaces itself at once and stays shown: a later error waits for it
        val dialogs = { val content = host.shop.findViewById<android.view.ViewGroup>(android.R.id.content)
            (0 until content.childCount).count { content.getChildAt(it).findViewById<View>(R.id.dialog_window) != null } }
        val manager = com.renratia.lifeshop.shop.LifeDialogManager.getInstance()
        manager.showDialog(host.shop, com.renratia.lifeshop.shop.dialogs.DialogType.OFFLINE, com.renratia.lifeshop.shop.dialogs.AnimationType.FADE, true)
        // Showing the offline dialog again replaces it: still one dialog window.
        assertEquals(1, dialogs())
        manager.showDialog(host.shop, com.renratia.lifeshop.shop.dialogs.DialogType.PURCHASE_ERROR, com.renratia.lifeshop.shop.dialogs.AnimationType.SLIDE_UP)
        AppHost.idle()
        // A later error dialog doesn't stack on the offline one; the offline text stays shown.
        assertEquals(1, dialogs())
        assertTrue(host.text(), host.text().contains("You are offline."))
        // Back on the offline dialog's overlay finishes the shop.
        host.shop.findViewById<View>(R.id.dialog_overlay).dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK))
        assertTrue(AppHost.idleUntil { host.shop.isFinishing })
    }

    @Test
    fun mapAndDetailsAppearEvenWhenImagesFailToLoad() {
        // the farm's picture and its map page's background are missing
        val broken = AppHost.app.assets.open("MockProducts.json").bufferedReader().readText().replace("shop/farm", "shop/missing")
        AppHost.lifeServer(broken)
        val host = shop("Staging")
        host.open("pack.farm")
        assertTrue(AppHost.idleUntil { host.shop.findViewById<View>(R.id.shop_map).visibility == View.VISIBLE })
        // the page's places keep a drawn size (the hospital and the office: the farm's own picture is missing)
        val container = middlePage(host).findViewById<android.view.ViewGroup>(R.id.shop_map_item_container)
        // Children from index 1 on are the page's places; the hospital's and the office's images
        // still get a width above 0.
        assertTrue(AppHost.idleUntil { (1 until container.childCount).map { container.getChildAt(it) }.count { it is android.widget.ImageView && it.layoutParams.width > 0 } == 2 })
        // The farm's details still open without their picture.
        openDetails(host, "Farm")
    }

    @Test
    fun emptyCatalogShowsTheUnavailableDialog() {
        // A catalog with no map, packs or categories leaves nothing to show.
        AppHost.lifeServer("""{"map":[],"packs":[],"categories":[]}""")
        val host = shop("Staging")
        host.open()
        assertTrue(host.text(), host.text().contains("The shop is not available right now."))
    }

    @Test
    fun shopImpressionAndCloseAreTrackedInMixpanel() {
        // Mixpanel is initialised so the shop's events reach the log read below.
        com.renratia.plugin.Mixpanel.initializeMixPanelWithToken(AppHost.app, "placeholder-mixpanel-token")
        val host = shop()
        host.open()
        // True when any log line under the "Mixpanel" tag holds the event name.
        fun tracked(event: String) = org.robolectric.shadows.ShadowLog.getLogsForTag("Mixpanel").any { it.msg.contains(event) }
        assertTrue(tracked("[Life World] Store Impression"))
        // The exit button, then closing the host, must track the store's close event.
        host.shop.findViewById<View>(R.id.exit_button).performClick()
        host.close()
        assertTrue(tracked("[Life World] Store Close"))
    }
}
