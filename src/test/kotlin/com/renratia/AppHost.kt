package com.renratia

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.renratia.life.world.LIFE_SERVER_URL_SETTING
import com.renratia.standin.LifeServer
import com.renratia.standin.NoticeServer
import com.unity3d.player.UnityPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * What the host (Android, played here by Robolectric) does for the app in the start and the tests:
 * grants the permissions the user is asked for, runs the main thread, reads and photographs screens.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    private var lifeServer: LifeServer? = null

    /** Starts the life-server stand-in and points the app's clients at it (stopped at the next reset). */
    fun lifeServer(catalog: String, packScenes: Map<String, List<String>> = emptyMap(),
                   standalonePacks: Map<String, List<String>> = emptyMap()): LifeServer =
        LifeServer(catalog, packScenes = packScenes, standalonePacks = standalonePacks).also {
            lifeServer = it
            System.setProperty(LIFE_SERVER_URL_SETTING, it.url())
        }

    /** The notice server the ad layer asks, on this machine. */
    val noticeServer: NoticeServer by lazy { NoticeServer() }

    /**
     * Clears what an earlier run left in the process (its Firebase app, the messages sent to Unity)
     * and points the ad layer's notice fetch at the notice server here.
     */
    fun reset() {
        freshProcess()
        lifeServer?.stop()
        lifeServer = null
        System.clearProperty(LIFE_SERVER_URL_SETTING)
        System.setProperty("celb.notice.server", noticeServer.url())
        // the device plays any sound or video it is given (an hour long: looping music doesn't spin)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        FirebaseApp.clearInstancesForTest()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        // as Android does when the app starts: create the content providers of the manifest
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
    }

    /** What a new process starts without: the app's singletons and the event buses' subscribers. */
    private fun freshProcess() {
        val singletons = mapOf(
            "com.renratia.lifeshop.unity.TocaLifeShopNativeBridge" to "instance", "com.renratia.lifeshop.model.LocalDataManager" to "INSTANCE",
            "com.renratia.lifeshop.network.NetworkManager" to "instance", "com.renratia.lifeshop.iap.AmazonIAPManager" to "instance",
            "com.renratia.lifeshop.iap.MockIAPManager" to "INSTANCE", "com.renratia.lifeshop.iap.GoogleIAPManager" to "INSTANCE",
            "com.renratia.lifeshop.shop.ShopManager" to "instance", "com.renratia.lifeshop.shop.LifeDialogManager" to "instance",
            "com.renratia.utils.RemoteConfigManager" to "instance")
        singletons.forEach { (cls, field) -> ReflectionHelpers.setStaticField(Class.forName(cls), field, null) }
        ReflectionHelpers.setField(com.renratia.lifeshop.model.LifeServiceFactory, "service", null)
        ReflectionHelpers.setStaticField(com.renratia.tracking.AnalyticsSessionTracker::class.java, "runningActivities", 0)
        // a new device: the stores hold no purchases of an earlier test's player
        ReflectionHelpers.getStaticField<MutableList<*>>(com.android.billingclient.api.BillingClient::class.java, "owned").clear()
        ReflectionHelpers.getStaticField<MutableList<*>>(com.amazon.device.iap.PurchasingService::class.java, "receipts").clear()
        for (bus in listOf(com.renratia.lifeshop.events.storeBus, org.greenrobot.eventbus.EventBus.getDefault())) {
            ReflectionHelpers.getField<Map<Any, Any>>(bus, "typesBySubscriber").keys.toList().forEach { bus.unregister(it) }
            bus.removeAllStickyEvents()
        }
    }

    /** The user grants every permission the app asks for. */
    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main thread, its clock going on 20 ms a step (animations, delayed posts), until the
     * condition holds or the time runs out; other threads run meanwhile.
     */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    fun messages(): List<String> = synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.toList() }

    /** The texts a person sees: every shown TextView of the activity, then of the open dialog. */
    fun screenText(activity: Activity): String {
        val texts = mutableListOf<String>()
        collect(activity.window.decorView, texts)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { collect(it.window!!.decorView, texts) }
        return texts.joinToString(" | ")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }

    private fun frame(root: View, canvas: Canvas) {
        // a frame's drawing time is now, as when the display draws (animations are timed by it)
        ReflectionHelpers.getField<Any>(root, "mAttachInfo")?.let {
            ReflectionHelpers.setField(it, "mDrawingTime", android.os.SystemClock.uptimeMillis())
        }
        root.draw(canvas)
    }

    /**
     * Draws the activity's window (and an open dialog over it) into target/screens/NAME.png, as the
     * display shows it: a first frame starts the views' animations, a second later the picture.
     */

    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 640
        val height = root.height.takeIf { it > 0 } ?: 360
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        frame(root, canvas)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        frame(root, canvas)
        (ShadowDialog.getLatestDialog())?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.save()
            canvas.translate(((width - it.width) / 2).toFloat(), ((height - it.height) / 2).toFloat())
            it.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
