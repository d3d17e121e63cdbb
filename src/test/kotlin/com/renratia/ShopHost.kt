package com.renratia

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.yyxx.buin.activity.MyMainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The game opening the shop as it does: the bridge loads the shop, then shows it. */
class ShopHost(env: String = "Mock") {
    private val gameController = Robolectric.buildActivity(MyMainActivity::class.java).setup()
    val game: MyMainActivity = gameController.get()
    val bridge: TocaLifeShopNativeBridge = TocaLifeShopNativeBridge.getInstance(AppHost.app)
    lateinit var controller: ActivityController<ShopActivity>
    val shop get() = controller.get()

    init {
        bridge.onApplicationPause(false)
        bridge.initializeShop(env, 1)
        AppHost.idleUntil(10000) { AppHost.messages().any { it.startsWith("TocaLifeShop.LifeShopDidLoad") } }
    }

    /** Shows the shop at a start map and waits for its rows (or a dialog, for a shop that can't open). */
    fun open(startMap: String = "pack.town"): ShopActivity {
        bridge.showShop("test", startMap)
        controller = Robolectric.buildActivity(ShopActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        AppHost.idleUntil(10000) { rows().isNotEmpty() || shop.findViewById<View>(R.id.dialog_window) != null || shop.isFinishing }
        return shop
    }

    fun rows(): List<View> = shop.findViewById<ViewGroup>(R.id.shop_container)?.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }.orEmpty()

    /** The shop item of the first row whose label is the given name. */
    fun rowItem(name: String): View = rows().map { it.findViewById<ViewGroup>(R.id.shop_category_list) }.flatMap { list ->
        (0 until list.childCount).map { list.getChildAt(it) } }.first { it.findViewById<android.widget.TextView>(R.id.store_item_label).text == name }

    fun details() = (shop as FragmentActivity).supportFragmentManager.findFragmentByTag(
        com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment.FRAGMENT_TAG)

    fun text() = AppHost.screenText(shop)

    /** The app goes away at the end of a test: its screens are destroyed. */
    fun close() {
        if (::controller.isInitialized && !shop.isDestroyed) controller.pause().stop().destroy()
        if (!game.isDestroyed) gameController.pause().stop().destroy()
        AppHost.idle()
    }
}
