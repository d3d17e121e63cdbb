/*
 * Places a settings image button in the top-right corner of the activity's root container and
 * switches its visibility. show() builds the ImageView lazily on first use, attaches it, then
 * makes it visible on every call. hide() sets it to GONE only when tileIsVisible reports it as
 * shown. Both run their view changes through closableScope on the main dispatcher, so a show and a
 * hide take effect in the order they were launched.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.util.TypedValue

import com.renratia.Logging
import com.renratia.R
import com.renratia.extensions.getRootContainer
import com.renratia.view.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsTile : Tile() {
    @JvmField
    val TAG: String = SettingsTile::class.java.simpleName

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // The visibility check runs on the calling thread, before the view change is queued on the
        // main thread.
        if (tileIsVisible(activity)) {
            closableScope.launch(Dispatchers.Main) {
                tile?.visibility = View.GONE
            }
        }
    }

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        closableScope.launch(Dispatchers.Main) {
            Logging.log(TAG, "show() -> Adding tile to root view.")
            // The tile is created and added only once, so later calls reuse it and never attach a
            // second view.
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")
                tile = ImageView(activity)
                tile!!.also {
                    val lp =
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    // Converts 10 dp to pixels, so a display with density 2.0 gets 20 px margins
                    // on each side.
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, activity.resources.displayMetrics).toInt()
                    lp.setMargins(margin, margin, margin, margin)
                    lp.gravity = Gravity.RIGHT or Gravity.TOP
                    it.layoutParams = lp
                    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, activity.resources.displayMetrics).toInt()
                    it.setPadding(padding, padding, padding, padding)
                    it.scaleType = ImageView.ScaleType.CENTER
                    it.setBackgroundColor(Color.TRANSPARENT)
                    it.setImageResource(R.drawable.settings)
                    it.setOnClickListener {
                        // Disable the tile and remember when it was clicked
                        isEnabled = false
                        // Stored in milliseconds since the epoch.
                        lastClick = System.currentTimeMillis()
                    }
                    getRootContainer(activity).addView(it)
                    Logging.log(TAG, "Tile added to tileContainer.")
                }
            }

            // Runs on every call, which also undoes an earlier hide.
            tile!!.visibility = View.VISIBLE

            Logging.log(TAG, "show() -> Calling animate. Current dimensions h: ${tile!!.height}, w: ${tile!!.width}")
        }
    }
}
