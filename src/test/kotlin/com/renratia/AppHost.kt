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
import com.renratia.standin.NoticeServer
import com.unity3d.player.UnityPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * What the host (Android, played here by Robolectric) does for the app in the start and the tests:
 * grants the permissions the user is asked for, runs the main thread, reads and photographs screens.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The notice server the ad layer asks, on this machine. */
    val noticeServer: NoticeServer by lazy { NoticeServer() }

    /**
     * Clears what an earlier run left in the process (its Firebase app, the messages sent to Unity)
     * and points the ad layer's notice fetch at the notice server here.
     */
    fun reset() {
        System.setProperty("celb.notice.server", noticeServer.url())
        FirebaseApp.clearInstancesForTest()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        // as Android does when the app starts: create the content providers of the manifest
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
    }

    /** The user grants every permission the app asks for. */
    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until the condition holds or the time runs out (coroutines on IO). */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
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

    /** Draws the activity's window (and an open dialog over it) into target/screens/NAME.png. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 640
        val height = root.height.takeIf { it > 0 } ?: 360
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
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
