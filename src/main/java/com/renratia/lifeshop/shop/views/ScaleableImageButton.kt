/*
 * Image button that shrinks toward its center while a finger is down and springs back to full size
 * when the touch ends or is cancelled. Construction runs initialize, which reads the interpolator,
 * duration and target scale from XML attributes and then registers the view as its own touch
 * listener. onTouch starts the shrink on ACTION_DOWN and hands the release to animateUp.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener
import com.renratia.lifeshop.utils.logDebug

/**
 * Image button that scales down while pressed and scales back up on release.
 */
open class ScaleableImageButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    LoudImageButton(context, attrs, defStyleAttr), View.OnTouchListener {
    /**
     * Target scale while pressed; initialize overwrites this 1f with the attribute value, default
     * 0.9, so a 200px button shows at 180px when held.
     */
    var scaleTo = 1f
    lateinit var scaleInterpolator: Interpolator
    var scaleDuration: Long = 150

    init {
        initialize(context, attrs, defStyleAttr)
    }

    private fun animateUp(v: View?) {
        if (v != null) {
            val scaleAnimation = ScaleAnimation(
                scaleTo, 1f,
                scaleTo, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            scaleAnimation.duration = scaleDuration
            scaleAnimation.fillAfter = true
            scaleAnimation.interpolator = scaleInterpolator
            v.startAnimation(scaleAnimation)
        }
    }

    private fun update() {
        invalidate()
        requestLayout()
    }

    open fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        setOnTouchListener(ScaleOnTouchListener())
        val a =
            context.obtainStyledAttributes(attrs, R.styleable.ScaleableImageButton)
        // init from attrs
        val interpId = a.getInt(R.styleable.ScaleableImageButton_scaleInterpolator, 1)
        // Attribute value 2 selects a linear release; 1, absent or any other value selects
        // overshoot, so the button briefly grows past full size before settling.
        when (interpId) {
            1 -> {
                scaleInterpolator = OvershootInterpolator()
            }
            2 -> {
                scaleInterpolator = LinearInterpolator()
            }
            else -> scaleInterpolator = OvershootInterpolator()
        }
        // Release duration in milliseconds, 150 when the attribute is absent.
        scaleDuration = a.getInt(R.styleable.ScaleableImageButton_scaleDuration, 150).toLong()
        scaleTo = a.getFloat(R.styleable.ScaleableImageButton_scaleTo, 0.9f)
        a.recycle()
        setOnTouchListener(this)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> if (v != null) {
                // The shrink uses a fixed 150 ms and the animation's default interpolator, so
                // scaleDuration and scaleInterpolator shape only the release.
                val scaleAnimation = android.view.animation.ScaleAnimation(
                    1f, scaleTo,
                    1f, scaleTo,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
                )
                scaleAnimation.duration = 150
                // fillAfter keeps the shrunken size after the animation ends, so the button stays
                // small until release.
                scaleAnimation.fillAfter = true
                v.startAnimation(scaleAnimation)
            }
            MotionEvent.ACTION_MOVE -> {
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                animateUp(v)
            }
            else -> {
            }
        }
        // Returning false leaves the event unconsumed, so View's own touch handling still sets
        // pressed state and fires performClick.
        return false
    }

    companion object {
        val TAG: String = ScaleableImageButton::class.java.simpleName
    }

    override fun performClick(): Boolean {
        logDebug(TAG, "On Click")
        return super.performClick()
    }
}
