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
import androidx.core.content.res.ResourcesCompat
import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener
import com.renratia.lifeshop.utils.logDebug

/**
 * A button that has awesome scale fx
 * @property scaleDuration Duration in ms for scale animations, defaults to 150ms, defined in resource values
 */
open class ScaleableButton : LoudButton, View.OnTouchListener {

    /**
     * The target scale, defined in resource values, defaults to 0.9f
     */
    var scaleTo : Float = 1.0f

    /**
     * The duration in ms for the scale animation, defaults to 150ms, defined in resource values
     */
    var scaleDuration : Long = 150

    /**
     * Whether the touch is considered outside the button
     */
    private var isOutside = false

    /**
     * Which interpolator to use?
     */
    lateinit var scaleInterpolator : Interpolator

    /**
     * Animate up the button, optionally clicking it when the animation ends
     */
    private fun animateUp(v: View?, performClick : Boolean = false){

        // A listener is only created when a click should follow; otherwise null is passed, and no
        // callback runs.
        var actionListener: Animation.AnimationListener? = null

        if(performClick) {
            actionListener = object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    // The click fires when the release animation ends, not at the moment the
                    // finger lifts.
                    this@ScaleableButton.performClick()
                }

                override fun onAnimationStart(animation: Animation?) {

                }

            }
        }

        v?.let {
            val scale = ScaleAnimation(scaleTo, 1.0f, scaleTo, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scale.duration = scaleDuration
            // fillAfter keeps the last frame; here that is scale 1.0.
            scale.fillAfter = true
            scale.interpolator = scaleInterpolator
            scale.setAnimationListener(actionListener)
            v.startAnimation(scale)
        }
    }

    private fun update(){
        invalidate()
        requestLayout()
    }

    open fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {

        typeface = ResourcesCompat.getFont(context, R.font.vag_fonts)

        // A view holds one OnTouchListener, so setOnTouchListener(this) at the end of this method
        // replaces this one.
        setOnTouchListener(ScaleOnTouchListener())

        val arr = context.obtainStyledAttributes(attrs, R.styleable.ScaleableButton)

        // A value of 2 selects a linear interpolator; any other value, including the default 1,
        // selects overshoot.
        val si = arr.getInt(R.styleable.ScaleableButton_scaleInterpolator, 1)

        scaleInterpolator = when(si) {
            2 -> LinearInterpolator()
            else -> OvershootInterpolator()
        }

        // scaleDuration only applies to the release animation; the press animation always uses
        // 150ms.
        scaleDuration = arr.getInt(R.styleable.ScaleableButton_scaleDuration, 150).toLong()

        scaleTo = arr.getFloat(R.styleable.ScaleableButton_scaleTo, 0.9f)

        arr.recycle()

        setOnTouchListener(this)
    }

    @Suppress("unused")
    constructor(context: Context) : this(context, null)
    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    companion object {
        val TAG = ScaleableButton::class.java.simpleName
    }

    /**
     * Scales the view down on press and back up on release, clicking once the release animation ends.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Every branch but ACTION_UP returns false, so the button's own touch handling still runs
        // after the scale effect.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isOutside = false
                v?.let {
                    val scale = ScaleAnimation(1.0f, scaleTo, 1.0f, scaleTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    scale.duration = 150
                    scale.fillAfter = true
                    v.startAnimation(scale)
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                // When the touch is not outside, release scales the button back up and clicks once
                // that animation ends.
                if(!isOutside) {
                    animateUp(v, true)
                }

                // The release animation clicks, so the button's own handling does not get this
                // event and click too.
                v?.isPressed = false
                return true
            }
            // Coordinates are local to v. A move out of the bounds sets the flag, and a move back
            // inside while outside clears it; both fall through to scale up without clicking. Any
            // other move returns without animating.
            MotionEvent.ACTION_MOVE ->

                if(!isOutside && v != null && event != null && (event.x < 0 || event.x > v.width || event.y < 0 || event.y > v.height)) {
                    isOutside = true
                } else if(isOutside && v!=null && event != null && event.x > 0 && event.x < v.width && event.y > 0 && event.y < v.height){

                    // Continue as scaleable
                    isOutside = false

                } else{
                    // Dont continue as scaleable, not inside
                    return false
                }
            // Falls through to scale back up without clicking.
            MotionEvent.ACTION_CANCEL -> {
                // Scale back up without clicking
            }
            null -> {
                return false
            }
            else -> {
                return false
            }
        }
        // Only MOVE out or back inside and CANCEL reach this point; the scale-up here does not click.
        animateUp(v)
        return false
    }


    override fun performClick() : Boolean {

        logDebug(TAG, "On Click")

        return super.performClick()
    }

}
