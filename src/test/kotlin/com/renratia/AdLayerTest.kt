/*
 * Robolectric tests of the ad layer as the game drives it: GameApi calls for rewarded videos,
 * interstitials, banners and native ads, the banner overlay, the two helper classes, and the
 * notice fetch that toasts a message or opens a page and exits. Each test starts from
 * AppHost.reset with permissions granted and a set-up MyMainActivity. Results are read from the
 * showing dialog, Unity messages, logs and toasts, and later moves the main looper's clock past
 * timed waits.
 */
package com.renratia

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import celb.work.FakeManager
import com.anythink.banner.api.ATBannerView
import com.anythink.nativead.api.ATNativeAdView
import com.fakerandroid.boot.Contants
import com.lanvadex.ads.BannerAd
import com.lanvadex.ads.InterstitialAdHelper
import com.lanvadex.ads.RewardedVideoAdHelper
import com.yyxx.buin.activity.MyMainActivity
import gamelib.GameApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdLayerTest {
    private lateinit var game: MyMainActivity

    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.grantPermissions()
        TocaConfiguration.init(AppHost.app)
        // setup runs the activity to resumed, so onCreate has registered the ad implementation and
        // started the notice fetch before each test.
        game = Robolectric.buildActivity(MyMainActivity::class.java).setup().get()
        AppHost.idle()
    }

    /**
     * getLatestDialog can return a dialog already dismissed, so only a showing one counts, and
     * null means none is up.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun closeShownAd() {
        // An ad dialog is closed through its view showing the text Close, and idling then runs
        // what the close posts.
        shownDialog()!!.window!!.decorView.findViewWithText("Close").performClick()
        AppHost.idle()
    }

    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()

    private fun texts(dialog: Dialog, text: String) =
        ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    /**
     * Moves the main looper's clock on by the given seconds, running each delayed post that falls
     * due.
     */
    private fun later(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun rewardedVideoLoadsShowsAndRewardsTheGame() {
        GameApi.showAd("RewardedVideo", "shop", "coins")   // none ready: it loads
        AppHost.idle()
        assertNull(shownDialog())
        // The first call's load makes the ad ready, so the second call shows it.
        assertTrue(GameApi.isReady("RewardedVideo"))
        GameApi.showAd("RewardedVideo", "shop", "coins")
        AppHost.idle()
        assertEquals(1, texts(shownDialog()!!, "Rewarded video ad").size)
        // The reward carries the param the ad was shown with and reaches the GameApi receiver
        // before the ad is closed.
        assertEquals(listOf("GameApi.OnRewardAdsSuccess(coins)"), AppHost.messages())
        closeShownAd()
        assertNull(shownDialog())
    }

    @Test
    fun rewardedVideoReloadsAtMostOnceInThreeSeconds() {
        // Counts load starts logged under the RewardVideo tag. Two isReady calls with no time
        // between them must add exactly one.
        val loads = { ShadowLog.getLogsForTag("RewardVideo").count { it.msg == "mRewardVideo-begin-load" } }
        val before = loads()
        val rewardVideo = celb.work.AdManager.instance()
        rewardVideo.isReady(celb.work.ADType.RewardedVideo)
        rewardVideo.isReady(celb.work.ADType.RewardedVideo)
        assertEquals(before + 1, loads())
    }

    @Test
    fun interstitialShowsAtMostOnceIn30Seconds() {
        GameApi.showAd("Inline", "level", "")             // loads, and starts the 30 s wait
        AppHost.idle()
        GameApi.showAd("Inline", "level", "")
        AppHost.idle()
        // The second call falls inside the 30-second wait, so no dialog shows.
        assertNull(shownDialog())
        // After 31 seconds the wait is over, so the third call shows the interstitial and sends
        // its param as a reward.
        later(31)
        GameApi.showAd("Inline", "level", "bonus")
        AppHost.idle()
        assertEquals(1, texts(shownDialog()!!, "Interstitial ad").size)
        assertEquals(listOf("GameApi.OnRewardAdsSuccess(bonus)"), AppHost.messages())
        closeShownAd()
        // At least two loaded logs are expected: the first load and the one the close starts.
        assertTrue(ShadowLog.getLogsForTag("LogEvent").count { it.msg == "TOPON: onInterstitialAdLoaded" } >= 2) // reloaded on close
    }

    @Test
    fun bannerAskedForFromTheGamesThreadShowsInTheBannerAreaAndHides() {
        // The call comes from another thread; join, then idle, runs the work showAd posts to the
        // UI thread.
        val game = Thread { GameApi.showAd("Banner", "menu", "") }   // the game calls from its own thread
        game.start()
        game.join()
        AppHost.idle()
        val banner = MyMainActivity.banner_layout.getChildAt(0) as ATBannerView
        // Of the visible texts joined with " | ", the first one containing Banner must be exactly
        // the banner's text.
        assertEquals("Banner ad", AppHost.screenText(this.game).split(" | ").first { it.contains("Banner") })
        assertEquals(1, banner.childCount)
        GameApi.hideAd("Banner")
        // The test thread is the main thread, so runOnUiThread runs hideAd at once and no idle is
        // needed.
        assertEquals(0, MyMainActivity.banner_layout.childCount)
    }

    @Test
    fun unknownAdTypeIsLoggedNotThrown() {
        // Splash and the empty string match no ADType, so adType gives null, and AdManager logs
        // that instead of throwing.
        GameApi.showAd("Splash", "menu", "")
        assertFalse(GameApi.isReady(""))
        assertTrue(ShadowLog.getLogsForTag("AdManager").any { it.msg == "no ad registered for null" })
    }

    @Test
    fun bannerOverlaySitsAtTheConfiguredPositionAndRetriesAfterFailure() {
        val ad = BannerAd(game, 0)
        var error: Throwable? = null
        // A throwable from the worker thread would not fail the test there, so it is kept and
        // checked on the test thread.
        Thread { try { ad.showBannerAD() } catch (e: Throwable) { error = e } }.apply { start(); join() }
        AppHost.idle()
        assertNull(error)
        val container = game.findViewById<RelativeLayout>(R.id.bannerContainer_tap)
        val banner = container.getChildAt(0) as ATBannerView
        assertEquals(1, banner.childCount) // loaded
        assertEquals(RelativeLayout.TRUE, (banner.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
        // In landscape the banner takes half of a 640-pixel width: 320.
        assertEquals(640 / 2, banner.layoutParams.width) // landscape: half the width

        val id = Contants.BANNER_ID
        // An empty banner id makes the load fail, and the finally block restores it so later tests
        // load normally.
        Contants.BANNER_ID = ""
        try {
            BannerAd(game, 0).showBannerAD()
            AppHost.idle()
            val content = game.findViewById<android.view.ViewGroup>(android.R.id.content)
            val overlays = { (0 until content.childCount).mapNotNull { content.getChildAt(it).findViewById<android.view.ViewGroup>(R.id.bannerContainer_tap) } }
            // Two overlays holding bannerContainer_tap now sit in the content view: the loaded one
            // and the failing one.
            assertEquals(2, overlays().size)
            // 21 seconds lets the retry after the failure run.
            later(21)
            assertEquals(listOf(1, 1), overlays().map { it.childCount }) // the retry's overlay replaced its own, each with its banner
        } finally {
            Contants.BANNER_ID = id
        }
    }

    @Test
    fun nativeAdShowsInItsDialogRewardsAfterItsImpressionAndCloses() {
        GameApi.showAd("Native", "pause", "gems")
        AppHost.idle()
        val dialog = shownDialog()!!
        val adView = dialog.window!!.decorView.let { root -> ArrayList<View>().also { root.findViewsWithText(it, "Native ad", View.FIND_VIEWS_WITH_TEXT) } }
        assertEquals(1, adView.size)
        // its picture is shown at its size
        val picture = (adView[0].parent as android.view.ViewGroup).getChildAt(0) as android.widget.ImageView
        // A width and height above 1 show the picture was laid out at a real size rather than
        // collapsed.
        assertTrue(picture.width > 1 && picture.height > 1)
        // No reward comes before the impression; two seconds later it arrives with the param gems.
        assertTrue(AppHost.messages().isEmpty())
        later(2)
        assertEquals(listOf("GameApi.OnRewardAdsSuccess(gems)"), AppHost.messages())
        dialog.window!!.decorView.findViewWithText("X").performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun nativeAdShownAgainReplacesItsDialogAndDislikeRemovesIt() {
        GameApi.showAd("Native", "pause", "")
        AppHost.idle()
        val first = shownDialog()!!
        later(2)                                 // impressed: the next ad loads
        GameApi.showAd("Native", "pause", "")
        AppHost.idle()
        assertFalse(first.isShowing)
        val dialog = shownDialog()!!
        val view = dialog.window!!.decorView.findViewWithText("Dislike")
        val adView = view.parent as ATNativeAdView
        view.performClick()
        // Dislike detaches the ad view from its parent and dismisses the dialog.
        assertNull(adView.parent)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun helpersShowInterstitialAndRewardedAds() {
        val interstitial = InterstitialAdHelper(game)
        var loaded = false
        interstitial.setCallback(object : InterstitialAdHelper.Callback() { override fun onLoaded() { loaded = true } })
        interstitial.loadAd()
        AppHost.idle()
        assertTrue(loaded)
        interstitial.showAd()
        assertNotNull(shownDialog())
        closeShownAd()

        val rewarded = RewardedVideoAdHelper(game)
        var reward: String? = "none"
        rewarded.setCallback(object : RewardedVideoAdHelper.Callback() { override fun onReward(extra: String?) { reward = extra } })
        rewarded.loadAd()
        AppHost.idle()
        rewarded.showAd()
        AppHost.idle()
        // reward starts as "none", so null proves the callback ran and passed no extra.
        assertNull(reward) // the native GiveReward ran (a no-op here), then the callback, with no extra
    }

    private fun fetchNotice(notice: String?) {
        AppHost.noticeServer.setNotice("a5f0000000001", notice)
        // sInstance is cleared by reflection so that initNetMgr does not find the instance made
        // during setUp and fetches again from the notice server.
        FakeManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        FakeManager.initNetMgr("a5f0000000001", "renratia", game)
    }

    @Test
    fun noticeWithAMessageIsToasted() {
        fetchNotice("""{"status":0,"msg":"New levels!"}""")
        // The fetch runs off the main thread, so idleUntil steps the looper until the toast
        // appears or five seconds pass.
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "New levels!" })
    }

    @Test
    fun noticeWithAnUrlOpensItAfterThreeSecondsThenExits() {
        fetchNotice("""{"status":0,"url":"https://example.com/new-app"}""")
        assertTrue(AppHost.idleUntil { ShadowLog.getLogsForTag("FakeManager").any { it.msg.contains("FakeInfo json") } })
        // ExitTrap turns the app's exit into an ExitTrap.Exit thrown here, and exited records that
        // it happened.
        val exits = ExitTrap()
        try {
            // Three seconds after the notice arrives, the app opens its url and then exits.
            later(3)
        } catch (e: ExitTrap.Exit) {
            // AppUtils.exitApp: the process ends here
        } finally {
            exits.close()
        }
        val intent: Intent = shadowOf(game).nextStartedActivity
        assertEquals("https://example.com/new-app", intent.dataString)
        assertTrue(exits.exited)
    }

    @Test
    fun noNoticeDoesNothing() {
        fetchNotice(null)
        assertTrue(AppHost.idleUntil { ShadowLog.getLogsForTag("FakeManager").any { it.msg.contains("FakeInfo json") } })
        // Four seconds is past the three-second delay a url notice waits, so any pending action
        // would have run.
        later(4)
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(game).nextStartedActivity)
    }
}
