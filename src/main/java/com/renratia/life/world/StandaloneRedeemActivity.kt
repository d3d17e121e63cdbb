/*
 * Shows a full-screen landscape loading screen, decides whether the app may be registered, and
 * returns the outcome to the activity that started it. onCreate loads the layout, font and looping
 * loader animation, then branches on TocaConfiguration.platform. GooglePlay first runs the license
 * check in WorldLicenseListener and registers only on a valid result, Kindle registers straight
 * away, and any other platform finishes as failed. Registration requests a token and registers it
 * with the package name, and every path ends in setResultAndFinish, which sets the activity result
 * and finishes.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView

import com.renratia.TocaConfiguration
import com.renratia.life.standaloneplugin.R

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class StandaloneRedeemActivity : Activity() {

    private val scope = StandaloneCoroutineScope()

    /**
     * The combined flags hide the status and navigation bars and lay content out behind them;
     * IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
     */
    private val systemFlags: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    private lateinit var loader: ImageView
    private lateinit var textView: TextView

    /**
     * Called from onResume, so the flags are reapplied each time the activity returns to the
     * foreground.
     */
    private fun enableImmersive() {

        // only set systemui-visibility if we do not have permanent menu
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            window.decorView.systemUiVisibility = systemFlags
        }
    }

    private fun loadFont() {
        log(TAG, "loadFont()")

        // A failed asset load is only logged, and the text keeps the typeface from the layout.
        try {
            textView.typeface = Typeface.createFromAsset(assets, "fonts/vag_rounded_bold.ttf")
            // The new flags are OR-ed in, so paint flags that are already set are kept.
            textView.paint.flags = textView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
            textView.paint.isAntiAlias = true
        } catch (e: Exception) {
            log(TAG, "Failed to load custom font", e)
        }
    }

    private fun registerAsync() {
        scope.launch {
            try {
                // The token request is awaited synchronously inside the coroutine, and an empty
                // token counts as failure without contacting the cloud.
                val token = runBlocking { requestToken(this@StandaloneRedeemActivity) }
                if (!token.isEmpty()) {
                    val result = runBlocking { registerInCloud(this@StandaloneRedeemActivity, token, packageName, true) }
                    if (result) {
                        // The registered flag is stored only on success, before the activity
                        // finishes; apply writes it in the background.
                        getLifePrefs(this@StandaloneRedeemActivity).edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
                    }
                    setResultAndFinish(result)
                } else {
                    log(TAG, "Failed to request token....")
                    setResultAndFinish(false)
                }
            } catch (e: Exception) {
                // Any exception from the token request or the registration ends the activity as
                // failed.
                log(TAG, "Ouch, something just died: " + e.message)
                setResultAndFinish(false)
            }

            log(TAG, "Done executing async http requests.")
        }
    }

    private fun setResultAndFinish(status: Boolean) {
        log(TAG, "setResultAndFinish($status)")

        val returnIntent = Intent()
        returnIntent.putExtra("status", if (status) "ok" else "failed")
        // Success returns result code 200 with status "ok", and failure returns RESULT_CANCELED
        // with status "failed", so the caller can check either the code or the extra.
        setResult(if (status) 200 else RESULT_CANCELED, returnIntent)
        finish()
    }

    private fun validateGooglePlay() {
        log(TAG, "validateGooglePlay()")

        val licenseListener = WorldLicenseListener(this)
        // A true result continues to registration, and a false one finishes the activity at once.
        licenseListener.checkLicense { valid ->
            log(TAG, "licensecheck returns with: $valid")
            if (valid) {
                registerAsync()
            } else {
                setResultAndFinish(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This has to run before the platform switch below, which reads
        // TocaConfiguration.platform.
        TocaConfiguration.init(this)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.activity_standalone_redeem)

        textView = findViewById(R.id.redeem_text)
        loader = findViewById(R.id.redeem_loading_indicator)
        loadFont()

        loader.setBackgroundResource(R.drawable.redeem_loader_animation)
        // The cast expects the loader drawable to be an AnimationDrawable; start() begins its
        // frame loop.
        val loaderAnimation = loader.background as AnimationDrawable
        loaderAnimation.start()

        when (TocaConfiguration.platform) {
            TocaConfiguration.Platform.GooglePlay -> {
                log(TAG, "Will validate google play")
                validateGooglePlay()
            }
            TocaConfiguration.Platform.Kindle -> {
                log(TAG, "Will register async")
                registerAsync()
            }
            else -> {
                log(TAG, "Unknown platform, will just abort")
                setResultAndFinish(false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        log(TAG, "onDestroy()")
    }

    override fun onPause() {
        super.onPause()
        log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        log(TAG, "onResume()")

        enableImmersive()
    }

    companion object {
        val IS_VALIDATED_ON_SERVER: String = "is_validated_on_server"
        /**
         * The simple class name is used as the tag for every log call in this activity.
         */
        val TAG: String = StandaloneRedeemActivity::class.java.simpleName

    }
}
