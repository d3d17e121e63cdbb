/*
 * Robolectric tests for RenraTiaGameActivity and the helpers around it: overlays, Unity pausing,
 * audio focus, input forwarding, orientation, results, permissions, cross-promo tiles, video,
 * toasts, files, remote config, Mixpanel timing, resource lookups and the reset broadcast. setUp
 * resets AppHost, clears the string overrides, grants permissions and initialises
 * TocaConfiguration before it builds the activity. It then registers the test on the default
 * EventBus, so the two @Subscribe methods collect posted events into posted. Most tests post an
 * event or call the activity, then run the main looper through AppHost.idle or idleUntil before
 * they assert on the UnityPlayer view or on recorded messages.
 */
package com.renratia

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.events.Events
import com.renratia.extensions.supportsOrientation
import com.renratia.plugin.AndroidGallery
import com.renratia.plugin.Mixpanel
import com.renratia.utils.FileManager
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.ResourceUtil
import com.renratia.utils.ScreenOrientationManager
import com.renratia.video.VideoPlayer
import com.renratia.video.VideoPlayerProperties
import com.renratia.view.TocaToast
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformSetting::class])
class GameScreenTest {
    /**
     * Built in setUp with setup(), so the activity is already created, started and resumed when a
     * test begins.
     */
    private lateinit var controller: ActivityController<RenraTiaGameActivity>
    private val game get() = controller.get()
    /**
     * The UnityPlayer is found by searching the view tree under the content view; !! fails the
     * test if there is none.
     */
    private val unity get() = game.findViewById<View>(android.R.id.content).let { findUnity(it) }!!
    private val posted = mutableListOf<Any>()

    /**
     * The search is depth-first: the view itself is checked before its children, and children in
     * index order, returning the first UnityPlayer found.
     */
    private fun findUnity(view: View): UnityPlayer? = view as? UnityPlayer
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findUnity(g.getChildAt(it)) } }

    @Subscribe fun onActivityResult(event: Events.OnActivityResultEvent) { posted.add(event) }
    @Subscribe fun onConfiguration(event: Events.OnConfigurationChangedEvent) { posted.add(event) }

    @Before
    fun setUp() {
        AppHost.reset()
        // strings is a static map, so this removes overrides that resourceLookUpsFollowTheSettings
        // leaves behind.
        PlatformSetting.strings.clear()
        AppHost.grantPermissions()
        // Initialised before the activity is built, so the activity's setup sees a configured
        // TocaConfiguration.
        TocaConfiguration.init(AppHost.app)
        controller = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup()
        // Registration happens after the activity is set up, so events posted during its creation
        // are not collected.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // The default EventBus outlives the test, so without this a finished test object would
        // keep receiving events.
        EventBus.getDefault().unregister(this)
    }

    @Test
    fun overlayIsRemovedWhenTheGameAsks() {
        // Only children whose class is exactly View count as overlays, not its subclasses. A
        // lambda is used so the count is taken again after the event.
        val overlays = { (0 until unity.childCount).map { unity.getChildAt(it) }.filter { it.javaClass == View::class.java } }
        assertEquals(1, overlays().size)
        // The removal runs through the main looper, hence the idle before checking.
        EventBus.getDefault().post(Events.RemoveOverlayEvent())
        AppHost.idle()
        assertEquals(0, overlays().size)
    }

    @Test
    fun pauseEventKeepsUnityPausedAcrossResumeUntilResumed() {
        EventBus.getDefault().post(Events.PauseUnityEvent())
        AppHost.idle()
        // A lifecycle pause and resume must not undo the pause that the event asked for.
        controller.pause().resume()
        assertTrue(unity.isPaused)
        EventBus.getDefault().post(Events.ResumeUnityEvent())
        AppHost.idle()
        assertFalse(unity.isPaused)
    }

    @Test
    fun audioFocusChangesReachUnity() {
        val audio = shadowOf(game.getSystemService(AudioManager::class.java))
        // This takes the listener from the last focus request the activity made.
        val listener = audio.lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Per the expected list, a duck request is passed to Unity as AUDIOFOCUS_LOSS.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) // another app ducks: given up too
        // The filter keeps other Unity messages recorded by AppHost out of the comparison.
        assertEquals(listOf("TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_LOSS)", "TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_GAIN)", "TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_LOSS)"),
            AppHost.messages().filter { it.contains("OnAudioFocusChange") })
    }

    @Test
    fun keysTouchAndMotionGoToUnity() {
        game.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        game.onKeyUp(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        game.onTouchEvent(touch)
        game.onGenericMotionEvent(touch)
        // The count of 4 is key down, key up, touch and generic motion, each forwarded once.
        assertEquals(4, unity.receivedEvents)
    }

    @Test
    fun backKeyGoesToTheRegisteredListener() {
        var pressed = 0
        // Returning true marks the back press as handled.
        game.setBackButtonListener(object : RenraTiaGameActivity.BackButtonListener {
            override fun onBackButtonPressed(): Boolean { pressed++; return true }
        })
        game.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, pressed)
        // No events reached Unity, so the back key stopped at the listener.
        assertEquals(0, unity.receivedEvents)
    }

    @Test
    fun orientationChangeIsPostedOnlyWhenTheSettingAllowsIt() {
        // screenorientation is sensor_landscape
        assertTrue(supportsOrientation(game, Configuration.ORIENTATION_LANDSCAPE))
        assertFalse(supportsOrientation(game, Configuration.ORIENTATION_PORTRAIT))
        // Of the two changes that follow, only one event is posted; landscape is the orientation
        // the setting supports.
        game.lastOrientation = Configuration.ORIENTATION_PORTRAIT
        game.onConfigurationChanged(Configuration(game.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        game.onConfigurationChanged(Configuration(game.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(1, posted.filterIsInstance<Events.OnConfigurationChangedEvent>().size)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.requestedOrientation)
        assertEquals(ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE, ScreenOrientationManager.getPreferredScreenOrientation(game))
    }

    @Test
    fun activityResultIsPosted() {
        // Request code 7. The result is sent with an equal Intent("x") so Robolectric pairs it
        // with this request.
        game.startActivityForResult(Intent("x"), 7)
        shadowOf(game).receiveResult(Intent("x"), Activity.RESULT_OK, Intent("y"))
        // single() also proves exactly one result event was posted.
        assertEquals(Activity.RESULT_OK, posted.filterIsInstance<Events.OnActivityResultEvent>().single().resultCode)
    }

    @Test
    fun revokedPermissionSendsTheUserBackToTheLauncher() {
        // After the permission is denied, the recheck starts an activity whose intent carries
        // ARGS_SKIP_INIT set to true.
        shadowOf(AppHost.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        game.recheckPermissions()
        val intent = shadowOf(game).nextStartedActivity
        assertTrue(intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false))
    }

    @Test
    fun crossPromoTilesShowHideAndEnable() {
        // Port 0 lets the system choose a free port on loopback; the URL reads it back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A real 40x20 PNG is served, so the tile gets a decodable image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The exact byte length is sent as the content length before the body is written.
        server.createContext("/promo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/promo.png"
            EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.SETTINGS to true,
                Events.CrossPromoAction.GROWNUPS to true, Events.CrossPromoAction.PROMO to true), url))
            // the three tiles beside the x86 pixel, the promo tile with the downloaded image
            val tiles = { (0 until unity.childCount).map { unity.getChildAt(it) }.filterIsInstance<ImageView>() }
            // The image download completes later, so the test polls until four ImageViews exist
            // and every one has a drawable.
            assertTrue(AppHost.idleUntil { tiles().size == 4 && tiles().all { it.drawable != null } })
            // ENABLE false with no URL dims the tiles: three of the four end at alpha 0.5.
            EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.ENABLE to false)))
            AppHost.idle()
            assertEquals(3, tiles().count { it.alpha == 0.5f })
        } finally {
            // finally stops the server even when an assertion fails; 0 means no delay.
            server.stop(0)
        }
    }

    @Test
    fun tileClicksAreDebounced() {
        val tile = com.renratia.crosspromo.SettingsTile()
        assertFalse(tile.canBeClicked()) // within the threshold of its creation
        // Sleeping just past one second moves beyond the threshold. The first click is allowed,
        // and an immediate second one is refused again.
        Thread.sleep(1010)
        assertTrue(tile.canBeClicked())
        assertFalse(tile.canBeClicked())
    }

    @Test
    fun videoPlaysFittedOverTheGameWithItsControlsAndReportsItsEnd() {
        // The file only has to exist; ShadowMediaPlayer plays it from the media info registered
        // below, with 1000 ms duration and no preparation delay.
        File(game.filesDir, "intro.mp4").writeText("video")
        val uri = Uri.parse(File(game.filesDir, "intro.mp4").absolutePath)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        var media: ShadowMediaPlayer? = null
        // The create listener keeps the shadow for invoking listeners later and sets the video
        // size by reflection.
        ShadowMediaPlayer.setCreateListener { _, shadow ->   // a 4:3 video
            media = shadow
            ReflectionHelpers.setField(shadow, "videoWidth", 640)
            ReflectionHelpers.setField(shadow, "videoHeight", 480)
        }
        var finished = false
        val player = VideoPlayer()
        player.setVideoPlayerListener { finished = true }
        // The properties turn on close on finish, the close button and the UI controls.
        player.init(game, VideoPlayerProperties.Builder("intro.mp4").closeOnFinish(true).showCloseButton(true).showUi(true).build(), FrameLayout(game))
        AppHost.idle()
        // Unity is paused while the video is up.
        assertTrue(unity.isPaused)
        val surface = game.findViewById<TextureView>(R.id.video_texture_surface)
        // The surface callback is invoked directly with a 640x360 size, which the fitting below
        // uses.
        surface.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        AppHost.idle()
        // The rendering-start info hides the curtain over the video.
        media!!.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        AppHost.idle()
        assertEquals(View.GONE, game.findViewById<View>(R.id.video_texture_surface_curtain).visibility)
        // fitted to the 640x360 screen, and a tap shows the media controls
        assertEquals(480 to 360, surface.layoutParams.width to surface.layoutParams.height)
        // For the fit checked above, a 640x480 video is 4:3. In 640x360 the height binds, so the
        // width is 360 × 4 / 3 = 480, giving 480x360. A tap on the touch receiver then shows the
        // controls.
        game.findViewById<View>(R.id.video_texture_touchreceiver).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // mMediaController is read by reflection from the player.
        assertTrue(ReflectionHelpers.getField<android.widget.MediaController>(player, "mMediaController").isShowing)
        // Completion reports the end, removes the surface and resumes Unity, as the next checks
        // show.
        media!!.invokeCompletionListener()
        AppHost.idle()
        assertTrue(finished)
        assertNull(game.findViewById(R.id.video_texture_surface))
        assertFalse(unity.isPaused)
    }

    @Test
    fun missingVideoOrTheBackKeyClosesThePlayer() {
        var finished = false
        val player = VideoPlayer()
        player.setVideoPlayerListener { finished = true }
        // missing.mp4 is never written, so opening it fails once the surface is available and the
        // listener is called.
        player.init(game, VideoPlayerProperties.Builder("missing.mp4").build(), FrameLayout(game))
        AppHost.idle()
        game.findViewById<TextureView>(R.id.video_texture_surface).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        AppHost.idle()
        assertTrue(finished)

        finished = false
        // A second player, with finished reset, checks that back down and up on its touch receiver
        // close it.
        VideoPlayer().apply { setVideoPlayerListener { finished = true } }.init(game, VideoPlayerProperties.Builder("intro.mp4").build(), FrameLayout(game))
        AppHost.idle()
        val receiver = game.findViewById<View>(R.id.video_texture_touchreceiver)
        receiver.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        receiver.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(finished)
    }

    @Test
    fun toastShowsItsMessageAndIcon() {
        // getInstance returns one shared toast, which is why later messages reuse the one on
        // screen.
        val toast = TocaToast.getInstance()
        // This counts the views under the decor view whose text contains the given string.
        val shown = { text: String -> ArrayList<View>().also { game.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.size }
        // The helper advances the main looper's clock by the given milliseconds, running what
        // falls due.
        val later = { ms: Long -> shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)) }
        toast.toastMessage(game, "Saved!", TocaToast.ToastIcon.OK, 0)
        // The message view appears only after the looper runs, so the test polls for it.
        assertTrue(AppHost.idleUntil { game.findViewById<TextView>(R.id.toca_toast_message)?.text == "Saved!" })
        assertNotNull(game.findViewById<ImageView>(R.id.toca_toast_icon).drawable)
        // the toast on screen reused: no icon, then an icon again
        toast.toastMessage(game, "No icon", TocaToast.ToastIcon.NONE, 0)
        assertEquals(View.GONE, game.findViewById<ImageView>(R.id.toca_toast_icon).visibility)
        toast.toastMessage(game, "Failed", TocaToast.ToastIcon.FAIL, 0)
        assertEquals(View.VISIBLE, game.findViewById<ImageView>(R.id.toca_toast_icon).visibility)
        // two asked for at once: only the last one stays
        later(3000)
        toast.toastMessage(game, "One", TocaToast.ToastIcon.OK, 0)
        toast.toastMessage(game, "Two", TocaToast.ToastIcon.OK, 0)
        later(1000)
        // After one second only Two is on screen, and One is gone.
        assertEquals(0 to 1, shown("One") to shown("Two"))
    }

    @Test
    fun photoIsSavedToTheGalleryAndAssetsAreCopied() {
        val image = File(game.cacheDir, "shot.png").apply { writeText("png") }
        // The saved copy lands under Pictures/Renratia as a .png file with the same content.
        AndroidGallery.SavePhoto(game, image.absolutePath, "Album", "Renratia")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Renratia")
        assertTrue(saved.walkTopDown().any { it.isFile && it.name.endsWith(".png") && it.readText() == "png" })
        // Copying the fonts asset folder succeeds and writes the font file into filesDir.
        assertTrue(FileManager.copyAssetToInternalStorage("fonts"))
        assertTrue(File(game.filesDir, "fonts/vag_rounded_bold.ttf").exists())
        // The font file is replaced by a directory of the same name holding a file, so the copy
        // cannot be written and the call returns false.
        File(game.filesDir, "fonts/vag_rounded_bold.ttf").apply { delete(); mkdirs() }
        File(game.filesDir, "fonts/vag_rounded_bold.ttf/taken").writeText("")   // the copy can't be written
        assertFalse(FileManager.copyAssetToInternalStorage("fonts"))
    }

    @Test
    fun remoteConfigAnswersByTypeEvenWhenTheInstanceIdFails() {
        // initConfig loads asynchronously, so the test polls until sessions_before_rating reads 3
        // as a Long.
        val manager = RemoteConfigManager.getInstance(AppHost.app)
        manager.initConfig()
        Logging.debuggingEnabled = true
        assertTrue(AppHost.idleUntil { manager.getRemoteConfigs()["sessions_before_rating"] == 3L })
        // The map holds exactly three keys, with a Boolean, a String and a Long as their types.
        assertEquals(mapOf("crosspromo_enabled" to true, "crosspromo_url" to "https://example.com/promo.png", "sessions_before_rating" to 3L),
            manager.getRemoteConfigs())
        assertEquals("https://example.com/promo.png", manager.getRemoteConfig("crosspromo_url"))
    }

    /** The events Mixpanel has queued to send, as it stores them. */
    private fun queuedMixpanelEvents(): List<JSONObject> = runCatching {
        // The database is opened read-only. runCatching gives an empty list while the database or
        // table does not exist yet, so idleUntil can poll safely from the start. The sequence ends
        // at the first null, when the cursor runs out.
        SQLiteDatabase.openDatabase(AppHost.app.getDatabasePath("mixpanel").path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
            d.rawQuery("SELECT data FROM events", null).use { c -> generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }.toList() }
        }
    }.getOrDefault(emptyList())

    @Test
    fun appClosedIsTimedFromTheTrackedScreensStartToItsStop() {
        // The first stop comes before Mixpanel is initialised. The timed screen then starts on
        // restart and resume and ends on the next stop.
        controller.pause().stop()
        Mixpanel.initializeMixPanelWithToken(AppHost.app, "placeholder-mixpanel-token")   // as the start-up tasks do
        controller.restart().resume()
        controller.pause().stop()
        // The queued event must be App Closed with a $duration property; writing to the database
        // is asynchronous, hence the polling.
        assertTrue(AppHost.idleUntil { queuedMixpanelEvents().any { it.getString("event") == "App Closed" && it.getJSONObject("properties").has("\$duration") } })
    }

    @Test
    fun resourceLookUpsFollowTheSettings() {
        // The default platform string is read, and an unknown resource name gives an empty string.
        assertEquals("GooglePlay", ResourceUtil.getResourceString(game, ResourceUtil.platform))
        assertEquals("", ResourceUtil.getResourceString(game, "no_such_string"))
        // The Unity version is parsed from the string resource; its major part is 2019.
        assertEquals(2019, ResourceUtil.getUnityVersion(game).major)
        assertEquals("com.renratia.v2.playerprefs", ResourceUtil.getSharedPreferenceName(game))
        assertTrue(ScreenOrientationManager.isValidOrientation(game))
        // Both overrides go through the PlatformSetting shadow: the new Unity version leaves the
        // prefs name unchanged, and the unknown orientation name is not valid.
        PlatformSetting.strings[R.string.unityVersion] = "2020.1.0f1"
        PlatformSetting.strings[R.string.screenorientation] = "upside_down"
        assertEquals("com.renratia.v2.playerprefs", ResourceUtil.getSharedPreferenceName(game))
        assertFalse(ScreenOrientationManager.isValidOrientation(game))
    }

    @Test
    fun zioskResetRestartsFromTheLauncher() {
        // The platform is set before a second activity is built, so that activity sets itself up
        // for this platform.
        TocaConfiguration.platform = TocaConfiguration.Platform.Ziosk
        val ziosk = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup().get()
        // The reset broadcast makes that activity start RenraTiaMainActivity and finish itself.
        AppHost.app.sendBroadcast(Intent(com.renratia.broadcast.ZioskResetReceiver.ACTION_RESET))
        AppHost.idle()
        assertEquals(com.renratia.activity.RenraTiaMainActivity::class.java.name, shadowOf(ziosk).nextStartedActivity.component!!.className)
        assertTrue(ziosk.isFinishing)
    }
}
