/*
 * Base for an image tile that keeps an enabled flag and a click timestamp, and checks the tile's
 * position against the root container. setEnabled sets the flag on the calling thread, then posts
 * the alpha change and relayout to the UI thread.
 */
package com.renratia.view

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.concurrency.ClosableScope
import com.renratia.utils.ViewUtil

abstract class Tile {
    var tile: ImageView? = null
    var isEnabled = true
        protected set
    /**
     * Starts at construction time, so clicks in the first second after creation are refused.
     */
    var lastClick = System.currentTimeMillis()
        protected set

    /**
     * Milliseconds. The check is strictly greater, so clicks exactly 1000 ms apart are refused.
     */
    val clickThreshold: Int = 1000
    protected val closableScope = ClosableScope()

    protected fun tileIsVisible(activity: Activity): Boolean {
        // The tile's top y must lie above the root container's measured height.
        return (tile != null
                && tile!!.visibility == View.VISIBLE
                && tile!!.y < ViewUtil.getViewDimension(ViewUtil.getRootContainer(activity)).y)
    }

    // Debounces clicks: only allowed when enabled and the threshold has passed since the last accepted click.
    fun canBeClicked(): Boolean {
        if (System.currentTimeMillis() - lastClick > clickThreshold && isEnabled) {
            lastClick = System.currentTimeMillis()
            return true
        }
        return false
    }

    fun setEnabled(enabled: Boolean, activity: Activity) {
        Logging.log(javaClass.simpleName, "setEnabled($enabled) called.")
        // With no tile, isEnabled is left unchanged.
        if (tile == null) {
            return
        }
        isEnabled = enabled
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                tile!!.alpha = if (enabled) 1f else 0.5f
                Logging.log(javaClass.simpleName, "Tile enabled: false. Invalidating.")
                tile!!.invalidate()
                tile!!.requestLayout()
            }
        })
    }
}
