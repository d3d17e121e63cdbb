package com.renratia

import android.app.Activity
import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.shop.views.BuyButton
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
    private val events = mutableListOf<AnalyticsEvent>()
    private var host: ShopHost? = null

    private fun shop(env: String = "Mock") = ShopHost(env).also { host = it }

    @Subscribe fun onAnalytics(event: AnalyticsEvent) { events.add(event) }

    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.grantPermissions()
        TocaConfiguration.init(AppHost.app)
    }

    @After
    fun tearDown() {
        host?.close()
        BillingClient.payment = java.util.function.Predicate { false }
    }

    @Test
    fun shopOpensWithMapAndRowsAndClosingTellsUnity() {
        val host = shop()
        host.open()
        val text = host.text()
        assertTrue(text, text.contains("PLACES") && text.contains("BUNDLES") && text.contains("$2.99") && text.contains("Owned"))
        assertTrue(host.shop.findViewById<android.view.ViewGroup>(R.id.shop_map).childCount > 0)
        host.shop.onBackPressed()
        host.close()
        assertTrue(AppHost.messages().contains("TocaLifeShop.LifeShopMessageShopClosed(false)"))
    }

    @Test
    fun rowTapShowsTheItemDetails() {
        val host = shop()
        host.open()
        host.rowItem("Town").performClick()
        assertTrue(host.text(), AppHost.idleUntil { host.text().contains("A whole town to explore.") })
        host.details()!!.requireView().findViewById<View>(R.id.close_button).performClick()
        assertTrue(AppHost.idleUntil { host.details() == null })
    }

    @Test
    fun buyIsRefusedByTheStoreAndReportedAsAnError() {
        val host = shop()
        host.open()
        storeBus.register(this)
        host.rowItem("Town").performClick()
        AppHost.idleUntil { host.details()?.view?.visibility == View.VISIBLE }
        host.details()!!.requireView().findViewById<BuyButton>(R.id.detail_header_buy_button).performClick()
        assertTrue(AppHost.idleUntil { host.shop.findViewById<View>(R.id.dialog_purchase_error_container)?.visibility == View.VISIBLE })
        storeBus.unregister(this)
    }
}
