/*
 * Hosts a Unity player as the whole content view and routes Android lifecycle, input,
 * configuration and audio-focus changes into it. onCreate builds the player, covers it with a
 * white overlay view and registers the activity on the default EventBus. Other code then posts
 * events that pause or resume Unity, remove the overlay, or show and hide the cross-promo tiles.
 * The activity in turn posts lifecycle, configuration, UI-change and activity-result events. The
 * stopping flag, set in onPause and cleared in onResume, holds back orientation and window-focus
 * changes from Unity and stops immersive mode being re-enabled while the activity is paused.
 */
package com.renratia.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.adjust.sdk.Adjust
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.broadcast.ZioskResetReceiver
import com.renratia.concurrency.ClosableScope
import com.renratia.crosspromo.GrownupsTile
import com.renratia.crosspromo.PromoTile
import com.renratia.crosspromo.SettingsTile
import com.renratia.events.Events
import com.renratia.extensions.supportsOrientation
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.TerriblyHackyFixes
import com.renratia.utils.UnityMessenger
import com.renratia.utils.ViewUtil
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class RenraTiaGameActivity : RenraTiaBaseActivity(), SessionTrackedActivity {
    /**
     * When set, it takes over the back press in onBackPressed and onKeyUp before the default or
     * Unity handling.
     */
    private var backButtonListener: BackButtonListener? = null
    /**
     * True from onPause until the next onResume; read by the UI visibility listener,
     * onConfigurationChanged and onWindowFocusChanged.
     */
    private var stopping = false
    /**
     * Created and started in onCreate just on the Ziosk platform; it stays null on every other
     * platform.
     */
    private var zioskResetReceiver: ZioskResetReceiver? = null
    /**
     * Resolved on first use, which is the requestAudioFocus call at the end of onCreate.
     */
    private val mAudioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Cleared by pauseUnity and set by resumeUnity. onResume resumes Unity only while it is true,
     * so a pause requested over the event bus holds even if the activity goes to the background
     * and comes back.
     */
    private var shouldResumeUnity = true
    /**
     * Runs the main-thread work of removeOverlay; it is shut down through its onDestroy from this
     * activity's onDestroy.
     */
    private var closableScope = ClosableScope()

    /**
     * A modified CrossPromo menu that is only visualized in this activity
     */
    private val settings = SettingsTile()
    private val promo = PromoTile()
    private val grownups = GrownupsTile()

    /**
     * Every visibility change posts OnUIChangedEvent. If the fullscreen bit is clear, on KitKat or
     * later and while not stopping, immersive mode is switched on again. For example, a visibility
     * of 0 has no fullscreen bit, so it triggers re-enabling.
     */
    private fun setupUiChangeListener() {
        Logging.log(TAG, "SetupUiChangeListener")
        window.decorView.setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener {
            override fun onSystemUiVisibilityChange(visibility: Int) {
                Logging.log(TAG, "SetupUiChangeListener.onSystemUiVisibilityChange: " + visibility)
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                EventBus.getDefault().post(Events.OnUIChangedEvent())
                @Suppress("DEPRECATION")
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logging.log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again")
                    if (!stopping)
                        ViewUtil.enableImmersive(this@RenraTiaGameActivity)
                }
            }
        })
    }

    /**
     * Gain and all three loss kinds are sent to the Unity object TocaGrowTool through
     * OnAudioFocusChange, with every loss reported as the same AUDIOFOCUS_LOSS string. After a
     * loss, focus is abandoned, so it is asked for again in the next onResume. Other codes are
     * ignored.
     */
    private val mAudioFocusListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            Logging.log(TAG, "onAudioFocusChangeListener: $focusChange")
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    UnityMessenger.sendMessage(
                        "TocaGrowTool",
                        "OnAudioFocusChange",
                        "AUDIOFOCUS_GAIN"
                    )
                    return
                }
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    UnityMessenger.sendMessage(
                        "TocaGrowTool",
                        "OnAudioFocusChange",
                        "AUDIOFOCUS_LOSS"
                    )
                    abandonAudioFocus()
                    return
                }
                else -> return
            }
        }
    }

    /**
     * Returns true when the manager answers AUDIOFOCUS_REQUEST_GRANTED. Any exception is logged
     * and gives false. The callers in this class ignore the result.
     */
    private fun abandonAudioFocus(): Boolean {
        var abandon = false
        try {
            val responseCode = mAudioManager.abandonAudioFocus(mAudioFocusListener)
            abandon = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == responseCode
        } catch (e: Exception) {
            Logging.logError(TAG, "Exception while abandoning Audio Focus.", e)
        }
        return abandon
    }

    /**
     * A white view floating over Unity that can quickly be removed whenever it is no longer needed.
     * It is removed on the main thread through a coroutine, see removeOverlay.
     */
    private val overlay: View by lazy { View(this) }

    /**
     * Places the overlay top-centred with WRAP_CONTENT size and adds it as a sibling of the leaf
     * view that ViewUtil finds under the root container. It must run after setContentView so that
     * tree exists, and the overlay stays until a RemoveOverlayEvent arrives.
     */
    private fun addOverlay() {
        Logging.log(TAG, "addOverlay()")
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 0, 0, 0)
        overlay.setPadding(0, 0, 0, 0)
        overlay.setBackgroundColor(Color.WHITE)
        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        overlay.alpha = 1f
        overlay.layoutParams = layoutParams

        Logging.log(TAG, "addOverlay() -> Adding overlay view")
        val unityLayout = ViewUtil.getLeafView(ViewUtil.getRootContainer(this))
        (unityLayout.parent as ViewGroup).addView(overlay)
        Logging.log(TAG, "addOverlay() -> Overlay view added")
    }

    /**
     * Asks for lasting gain on the music stream, using mAudioFocusListener for later changes. It
     * returns true only when the request is granted, and an exception is logged and gives false.
     * It is called from onCreate and each onResume, and paired with abandonAudioFocus in onPause.
     */
    private fun requestAudioFocus(): Boolean {
        var responsePasses = false
        try {
            val responseCode = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == responseCode) {
                responsePasses = true
            }

        } catch (e: Exception) {
            Logging.logError(TAG, "Exception while requesting Audio Focus.", e)
        }

        return responsePasses
    }

    /**
     * Key events carrying multiple keys are injected straight into Unity.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        event?.let {
            // ACTION_MULTIPLE events go to Unity and skip normal dispatch. All other events, and
            // null, take the superclass path, which reaches onKeyDown and onKeyUp below.
            if (KeyEvent.ACTION_MULTIPLE == it.action) {
                return mUnityPlayer.injectEvent(event)
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Passing the result on through the event bus lets subscribers that do not hold this activity
     * handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(
            Events.OnActivityResultEvent(
                requestCode,
                resultCode,
                data
            )
        )
    }

    override fun onBackPressed() {
        Logging.log(TAG, "onBackPressed")
        // The listener's return value is not checked here; while a listener is set, the default
        // back handling never runs.
        if (backButtonListener != null) {
            backButtonListener!!.onBackButtonPressed()
            return
        }

        super.onBackPressed()
    }

    /**
     * Seeded in onCreate from the current configuration. It is compared in onConfigurationChanged
     * so that only a switch to a new, supported orientation is posted and forwarded.
     */
    var lastOrientation = -1

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (Logging.isDebuggingEnabled()) {
            var message =
                ("onConfigurationChanged(). " + "newConfig=densityDpi: " + newConfig.densityDpi +
                        ", navigation: " + newConfig.navigation +
                        ", mcc: " + newConfig.mcc +
                        ", mnc: " + newConfig.mnc +
                        ", orientation: " + newConfig.orientation +
                        ", screenLayout: " + newConfig.screenLayout +
                        ", uiMode: " + newConfig.uiMode +
                        ", screenHeightDp: " + newConfig.screenHeightDp +
                        ", screenWidthDp: " + newConfig.screenWidthDp +
                        ", fontScale: " + newConfig.fontScale)

            // layoutDirection is added to the log only above Jelly Bean.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                message += (" layoutDirection: " + newConfig.layoutDirection)
            }

            Logging.log(TAG, message)
        }

        // Example: from portrait, a rotation to a supported landscape stores landscape, posts the
        // event and tells Unity unless stopping. A later change that keeps landscape, such as font
        // scale, only reaches super. lastOrientation updates even while stopping, so that change
        // is not sent to Unity afterwards.
        if (lastOrientation != newConfig.orientation && supportsOrientation(this, newConfig.orientation)) {
            lastOrientation = newConfig.orientation
            EventBus.getDefault().post(Events.OnConfigurationChangedEvent(newConfig))

            if (!stopping) {
                Logging.log(TAG, "Will send onconfigurationchanged to Unity")
                mUnityPlayer.configurationChanged(newConfig)
            } else {
                Logging.log(TAG, "Will not send onconfigurationchanged to Unity")
            }
        }

        super.onConfigurationChanged(newConfig)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")

        // Runs first. If a permission is missing, it starts RenraTiaMainActivity, but the rest of
        // this onCreate still runs.
        recheckPermissions()

        ScreenOrientationManager.setScreenOrientation(this)

        lastOrientation = resources.configuration.orientation
        // The activity is registered before the Unity player exists and unregistered in onDestroy.
        EventBus.getDefault().register(this)
        mUnityPlayer = UnityPlayer(this)

        // Android requires requestWindowFeature before content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (TocaConfiguration.Platform.Ziosk == TocaConfiguration.platform) {
            zioskResetReceiver = ZioskResetReceiver()
            zioskResetReceiver!!.start(this)
        }

        super.onCreate(savedInstanceState)
        window.takeSurface(null)
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        window.setFormat(PixelFormat.RGB_565)

        window.setBackgroundDrawableResource(android.R.color.white)
        // The GLES mode is read from the player's own settings and defaults to 1 when the key is
        // absent.
        val glesMode = mUnityPlayer.settings.getInt("gles_mode", 1)
        mUnityPlayer.init(glesMode, false)
        val playerView = mUnityPlayer.view
        // The window, player view and overlay are all white until Unity draws.
        playerView.setBackgroundColor(resources.getColor(android.R.color.white))
        playerView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setContentView(playerView)

        // The screen is kept on for the Panasonic and Thales platforms.
        if (TocaConfiguration.Platform.Panasonic == TocaConfiguration.platform || TocaConfiguration.Platform.Thales == TocaConfiguration.platform) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        playerView.requestFocus()
        // Needs the player view set as content just above, since the overlay is added next to it.
        addOverlay()
        setupUiChangeListener()
        AnalyticsSessionTracker.init(this)

        requestAudioFocus()
        TerriblyHackyFixes.viewOverlayAlphaBug(this)
    }

    /**
     * Each map key is handled on its own, and unknown keys are ignored. A value equal to TRUE
     * shows the tile and anything else hides it; PROMO also passes event.url. ENABLE passes the
     * raw value to setEnabled on all three tiles. A null value in the map throws at the !! above.
     */
    @Subscribe
    fun onCrossPromoEvent(event: Events.CrossPromoEvent) {

        val actions = event.actions
        for (key in actions.keys) {
            val value = actions[key]!!
            if (key == Events.CrossPromoAction.SETTINGS) {
                if (java.lang.Boolean.TRUE == value) {
                    settings.show(this)
                } else {
                    settings.hide(this)
                }
            } else if (key == Events.CrossPromoAction.PROMO) {
                if (java.lang.Boolean.TRUE == value) {
                    promo.show(event.url, this)
                } else {
                    promo.hide(this)
                }
            } else if (key == Events.CrossPromoAction.GROWNUPS) {
                if (java.lang.Boolean.TRUE == value) {
                    grownups.show(this)
                } else {
                    grownups.hide(this)
                }
            } else if (key == Events.CrossPromoAction.ENABLE) {
                settings.setEnabled(value, this)
                promo.setEnabled(value, this)
                grownups.setEnabled(value, this)
            }
        }
    }

    override fun onDestroy() {
        Logging.log(TAG, "onDestroy()")
        // DESTROY is posted before unregistering. closableScope is shut down after super, and
        // Unity quits last.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        super.onDestroy()

        closableScope.onDestroy()

        Logging.log(TAG, "onDestroyAfterSuper()")
        mUnityPlayer.quit()
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // Generic motion events go straight to Unity, as touch events do in onTouchEvent.
        return mUnityPlayer.injectEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Logging.log(TAG, "onKeyDown()")
        return mUnityPlayer.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // On releasing back, a listener returning true consumes the key. Otherwise, or with no
        // listener, the key goes to Unity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logging.log(TAG, "onKeyUp($keyCode, ${event.action}) -> Back button hit")
            if (backButtonListener != null) {
                val passedIt = backButtonListener!!.onBackButtonPressed()
                if (passedIt) {
                    Logging.log(TAG, "Forwarding backbutton listener")
                    return true
                }
            }
        }
        return mUnityPlayer.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        // stopping is set first, so focus and configuration callbacks caused by pausing are not
        // forwarded to Unity.
        stopping = true
        mUnityPlayer.pause()

        // Failures while flushing cached Mixpanel data are logged and do not stop the rest of
        // onPause.
        try {
            Mixpanel.sendCachedData()
        } catch (e: Exception) {
            Log.i("spx", " spxed " + e.message + " \n ")
        }

        abandonAudioFocus()
        Logging.log(TAG, "onPause()")
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))

        // When finishing, Unity is quit here already; onDestroy calls quit again.
        if (isFinishing) {
            mUnityPlayer.quit()
        }

        // Adjust is paused only when a token is configured and the SDK reports itself enabled;
        // onResume mirrors this.
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            if (Adjust.isEnabled()) {
                Adjust.onPause()
            }
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logging.log(TAG, "onRequestPermissionsResult($requestCode, $permissions, grantResults")
    }

    override fun onResume() {
        Logging.log(TAG, "onResume()")
        // stopping is cleared before super.onResume, so focus and configuration callbacks from
        // here on reach Unity.
        stopping = false
        ScreenOrientationManager.setScreenOrientation(this)
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
        super.onResume()
        requestAudioFocus()
        ViewUtil.enableImmersive(this)
        // Skipped after a PauseUnityEvent until a ResumeUnityEvent sets the flag again.
        if (shouldResumeUnity) mUnityPlayer.resume()
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            if (Adjust.isEnabled()) {
                Adjust.onResume()
            }
        }
    }

    override fun onStart() {
        Logging.log(TAG, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        Logging.log(TAG, "onStop()")
        super.onStop()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return mUnityPlayer.injectEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logging.log(TAG, "onWindowFocusChanged($hasFocus)")

        // Gaining focus while not stopping re-enables immersive mode. Focus changes in both
        // directions are forwarded to Unity unless stopping.
        if (hasFocus && !stopping) {
            Logging.log(TAG, "Has focus, is not stopping. Will enableImmersive again")

            ViewUtil.enableImmersive(this)
        }

        super.onWindowFocusChanged(hasFocus)

        if (!stopping) {
            Logging.log(TAG, "Forwarding windowFocusChanged($hasFocus) to unity")
            mUnityPlayer.windowFocusChanged(hasFocus)
        } else {
            Logging.log(TAG, "Stopping, will not forward windowFocusChanged($hasFocus) to unity")
        }
    }

    @Subscribe
    fun pauseUnity(ignored: Events.PauseUnityEvent) {
        // EventBus delivers plain @Subscribe calls on the posting thread, so the pause is moved to
        // the UI thread. The flag also stops the next onResume from undoing it.
        Logging.log(TAG, "PauseUnityEvent published")
        shouldResumeUnity = false
        runOnUiThread { mUnityPlayer.pause() }
    }

    fun recheckPermissions() {
        // Below Marshmallow there are no runtime grants to lose, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        var info: PackageInfo? = null
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        } catch (ignored: PackageManager.NameNotFoundException) {
            return
        }

        var gotReset = false
        // Checks each permission the package requests.
        for (permission in info!!.requestedPermissions) {
            // The loop stops at the first denied permission.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                gotReset = true
                break
            }
        }

        // If any permission is denied, RenraTiaMainActivity is started with CLEAR_TOP and no
        // animation, and ARGS_SKIP_INIT is set to true.
        if (gotReset) {
            Logging.log(TAG, "Permissions has been ungranted")

            val intent = Intent(this, RenraTiaMainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra(ARGS_SKIP_INIT, true)
            startActivity(intent)
        } else {
            Logging.log(TAG, "No change in permissions, carry on....")
        }
    }

    /**
     * Removes the overlay. See comment on overlay.
     */
    @Subscribe
    fun removeOverlay(ignored: Events.RemoveOverlayEvent) {
        // The try covers scheduling the coroutine. The view lookup and removal run later, inside
        // the coroutine, on the main thread, whatever thread posted the event.
        try {
            Logging.log(TAG, "removeOverlay()")
            closableScope.launch(Dispatchers.Main) {
                val unityLayout = ViewUtil.getLeafView(ViewUtil.getRootContainer(this@RenraTiaGameActivity))
                (unityLayout.parent as ViewGroup).removeView(overlay)
                Logging.log(TAG, "removeOverlay() -> Overlay removed")
            }
        } catch (e: Exception) {
            Logging.log(TAG, "removeOverlay() -> An exception was thrown while removing overlay")
        }
    }

    @Subscribe
    fun resumeUnity(ignored: Events.ResumeUnityEvent) {
        Logging.log(TAG, "ResumeUnityEvent published")
        // It mirrors pauseUnity: the flag lets later onResume calls resume Unity again, and the
        // resume itself runs on the UI thread.
        shouldResumeUnity = true
        runOnUiThread { mUnityPlayer.resume() }
    }

    /**
     * Passing null clears the listener and restores the default back handling.
     */
    fun setBackButtonListener(backButtonListener: BackButtonListener?) {
        this.backButtonListener = backButtonListener
    }

    /**
     * Returning true from onBackButtonPressed tells onKeyUp that the back key was consumed.
     */
    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    companion object {
        /**
         * The extra key that recheckPermissions sets on the intent; it is readable from outside
         * but only set inside the companion.
         */
        var ARGS_SKIP_INIT = "SKIP_INITIALISATION"
            private set
        private val TAG = RenraTiaGameActivity::class.java.simpleName
    }

}
