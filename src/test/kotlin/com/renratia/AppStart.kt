package com.renratia

import android.content.pm.PackageManager
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.events.Events
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app under Robolectric (its Android host here) as a user launches it, from
 * the launcher through the start-up tasks to the game screen, printing what each screen shows and
 * every message sent to Unity, with a screenshot of each screen under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun show(screen: String, activity: android.app.Activity) {
        println("[$screen] shows: ${AppHost.screenText(activity)}")
        println("[$screen] screenshot: ${AppHost.screenshot(activity, screen)}")
    }

    @Test
    fun start() {
        AppHost.reset()
        AppHost.noticeServer.setNotice(celb.utils.StringUtils.getConfig("appid"), """{"status":0,"msg":"Welcome back!"}""")
        val launcher = Robolectric.buildActivity(RenraTiaMainActivity::class.java).setup()
        val asked = shadowOf(launcher.get()).lastRequestedPermission
        if (asked != null) {
            println("[launcher] asks for: ${asked.requestedPermissions.joinToString()}; the user grants them")
            AppHost.grantPermissions()
            launcher.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        AppHost.idle()
        show("01-launcher", launcher.get())
        val next = shadowOf(launcher.get()).nextStartedActivity
        println("[launcher] starts: ${next?.component?.className}")
        if (next == null) return

        val game = Robolectric.buildActivity(com.yyxx.buin.activity.MyMainActivity::class.java, next).setup().get()
        AppHost.idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        println("[game] notice toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        show("02-game", game)
        EventBus.getDefault().post(Events.RemoveOverlayEvent())
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(
            Events.CrossPromoAction.SETTINGS to true, Events.CrossPromoAction.GROWNUPS to true)))
        AppHost.idle()
        show("03-game-tiles", game)

        // the game shows a toast, then plays a video over itself (the Robolectric media player plays it)
        com.renratia.view.TocaToast.getInstance().toastMessage(game, "Photo saved", com.renratia.view.TocaToast.ToastIcon.OK, 0)
        AppHost.idleUntil { game.findViewById<android.view.View>(R.id.toca_toast_message) != null }
        show("04-game-toast", game)
        java.io.File(game.filesDir, "intro.mp4").writeText("video")
        val video = com.renratia.video.VideoPlayer()
        video.setVideoPlayerListener { println("[video] finished") }
        video.init(game, com.renratia.video.VideoPlayerProperties.Builder("intro.mp4").showCloseButton(true).build(),
            android.widget.FrameLayout(game))
        AppHost.idle()
        show("05-game-video", game)
        game.findViewById<android.view.View>(R.id.video_texture_close).performClick()
        AppHost.idle()

        // the game shows ads through GameApi: a banner, then a rewarded video (the first call loads it)
        gamelib.GameApi.showAd("Banner", "menu", "")
        AppHost.idle()
        show("06-game-banner", game)
        gamelib.GameApi.showAd("RewardedVideo", "shop", "coins")
        AppHost.idle()
        gamelib.GameApi.showAd("RewardedVideo", "shop", "coins")
        AppHost.idle()
        show("07-game-rewarded-video", game)
        val ad = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        ArrayList<android.view.View>().also { ad.window!!.decorView.findViewsWithText(it, "Close", android.view.View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        AppHost.idle()
        // another app of the family asks the companion provider for the redeem status, then registers
        val lifeServer = com.renratia.standin.LifeServer("""{"map":[],"categories":[],"packs":[]}""",
            standalonePacks = mapOf(game.packageName to listOf("pack.town")))
        System.setProperty(com.renratia.life.world.LIFE_SERVER_URL_SETTING, lifeServer.url())
        println("[life] token from the server: " + kotlinx.coroutines.runBlocking { com.renratia.life.world.requestToken(game) })
        for (path in listOf("redeem", "register", "token")) {
            game.contentResolver.query(android.net.Uri.parse("content://com.renratia.LifeContentProvider/$path"), null, null, null, null)!!
                .use { it.moveToFirst(); println("[companion] $path: ${it.getString(0)}") }
        }
        println("[life server] requests: ${lifeServer.requests}")
        lifeServer.stop()
        // the game opens its shop (the catalog in assets, Mock), and the player looks at a place
        val bridge = com.renratia.lifeshop.unity.TocaLifeShopNativeBridge.getInstance(game.application)
        bridge.onApplicationPause(false)
        bridge.initializeShop("Mock", 1)
        AppHost.idleUntil(10000) { AppHost.messages().any { it.startsWith("TocaLifeShop.LifeShopDidLoad") } }
        bridge.showShop("start", "pack.town")
        val shopScreen = Robolectric.buildActivity(com.renratia.lifeshop.ShopActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val shop = shopScreen.get()
        AppHost.idleUntil(10000) { (shop.findViewById<android.view.ViewGroup>(com.renratia.lifeshop.R.id.shop_container)?.childCount ?: 0) > 0 }
        show("08-shop", shop)
        shop.findViewById<android.view.View>(com.renratia.lifeshop.R.id.shop_map_item_sign_price_icon).performClick()
        AppHost.idleUntil { AppHost.screenText(shop).contains("Animals, fields and a barn.") }
        show("09-shop-details", shop)
        shop.onBackPressed()    // back to the shop
        shop.onBackPressed()    // and out of it
        shopScreen.pause().stop().destroy()
        AppHost.idle()
        AppHost.messages().forEach { println("[unity] $it") }
    }
}
