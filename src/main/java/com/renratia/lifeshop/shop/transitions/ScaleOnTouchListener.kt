/*
 * Gives any view a press effect: touch down shrinks it about its center to scaleTo, and release or
 * cancel grows it back to full size with the given interpolator. Touches are never consumed, so
 * the view's own click handling still runs.
 */
package com.renratia.lifeshop.shop.transitions

import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation

import com.renratia.lifeshop.utils.logDebug

class ScaleOnTouchListener(
    private val scaleTo: Float = 0.9f,
    private val animationDuration: Long = 150,
    val interpolator: Interpolator = OvershootInterpolator()
) : View.OnTouchListener {
    companion object {
        val TAG = ScaleOnTouchListener::class.java.simpleName
    }
    private fun animateUp(v: View?) {
        v?.let {
            val scale = ScaleAnimation(scaleTo, 1F, scaleTo, 1F, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
            scale.duration = animationDuration
            scale.fillAfter = true
            scale.interpolator = interpolator
            it.startAnimation(scale)
        }
    }
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                v?.let {
                    // Pivots at 0.5 relative to self keep the center fixed; with the default 0.9,
                    // a 200 px wide view shrinks to 180 px, losing 10 px on each side.
                    val scale = ScaleAnimation(1F, scaleTo, 1F, scaleTo, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
                    scale.duration = animationDuration
                    // fillAfter holds the shrunken size after the animation ends, until the
                    // release starts the reverse one.
                    scale.fillAfter = true
                    it.startAnimation(scale)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> animateUp(v)
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_OUTSIDE -> return false
            else -> logDebug(TAG, "No recognizanle touch event")
        }
        return false
    }
}
