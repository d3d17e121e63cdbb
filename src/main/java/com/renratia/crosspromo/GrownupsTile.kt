/*
 * Shows and hides a corner image over the game. The first show builds the ImageView, stores it in
 * tile and adds it to the activity's root container; later shows reuse it and only make it
 * visible. Both show and hide post their view changes to the main thread through closableScope.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.R
import com.renratia.extensions.getRootContainer
import com.renratia.view.Tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The grown-ups tile in the top-left corner; shown, hidden and enabled like SettingsTile.
 */
class GrownupsTile : Tile() {
    private val TAG: String = GrownupsTile::class.java.simpleName

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        if (tileIsVisible(activity)) {
            closableScope.launch(Dispatchers.Main) { tile?.visibility = View.GONE }
        }
    }

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        closableScope.launch(Dispatchers.Main) {
            val view = tile ?: ImageView(activity).also {
                val metrics = activity.resources.displayMetrics
                // 10dp is converted to pixels, so at density 2 each margin is 20 px.
                val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics).toInt()
                val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                lp.setMargins(margin, margin, margin, margin)
                lp.gravity = Gravity.LEFT or Gravity.TOP
                it.layoutParams = lp
                it.scaleType = ImageView.ScaleType.CENTER
                it.setBackgroundColor(Color.TRANSPARENT)
                it.setImageResource(R.drawable.grownups)
                it.setOnClickListener {
                    // A click that canBeClicked accepts clears isEnabled; a rejected click does
                    // nothing.
                    if (canBeClicked()) isEnabled = false
                }
                tile = it
                // The view is added only when it is first built, so repeated shows do not stack
                // views in the container.
                getRootContainer(activity).addView(it)
            }
            view.visibility = View.VISIBLE
        }
    }
}
