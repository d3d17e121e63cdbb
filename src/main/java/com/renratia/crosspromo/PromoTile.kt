/*
 * Shows a promotional image tile that slides up from the bottom of the activity's root container
 * and slides back down when hidden. show() creates the ImageView once, downloads the bitmap on the
 * IO dispatcher and passes its size to remeasure(). remeasure() waits for a pre-draw pass in which
 * the tile has a real size, then calls animate(), which drives a rebound spring on the UI thread
 * with one reused TileAnimationSpring listener. hide() clears isShowingTile, and show() checks
 * that flag again after the download, so a hide during loading discards the image.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.facebook.rebound.SpringSystem
import com.renratia.Logging
import com.renratia.concurrency.ClosableScope
import com.renratia.extensions.getRootContainer
import com.renratia.utils.TileAnimationSpring
import com.renratia.utils.ViewUtil
import com.renratia.view.Tile

import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromoTile() : Tile() {

    companion object {
        val TAG = PromoTile::class.java.simpleName
    }

    private var springListener: TileAnimationSpring? = null
    /**
     * True only below KitKat; it is used only as an argument to TileAnimationSpring.
     */
    private val legacyFrameLayout = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    private val scope = ClosableScope()

     /**
      * Both flags are written from the caller's thread and from coroutines, so they are atomic
      * rather than plain booleans.
      */
     val isLoadingImage = AtomicBoolean(false)
     val isShowingTile = AtomicBoolean(false)

    private val springSystem = SpringSystem.create()
    private val spring = springSystem.createSpring()

    /**
     * Direction decides the spring range: startY 1920 to endY 1620 moves up, so the spring runs
     * from 1.0 to 0.0; any other pair runs from 0.0 to 1.0.
     */
    private fun animate(startY: Int, endY: Int, activity: Activity) {
        Logging.log(TAG, "Preparing to animate Promotile from $startY to $endY")
        activity.runOnUiThread {
            try {
                if (springListener == null) {
                    springListener = TileAnimationSpring(tile, startY, endY, legacyFrameLayout)
                } else {
                    springListener!!.setStartAndEndY(startY, endY)
                }

                // The tile jumps to startY at once, before the spring produces its first update.
                tile!!.y = startY.toFloat()

                // The start value is set before the listener is attached, and the end value after,
                // so the listener is in place before the spring starts moving toward its end.
                spring.currentValue = (if (startY > endY) 1.0 else 0.0)
                spring.addListener(springListener!!)
                spring.endValue = (if (startY > endY) 0.0 else 1.0)
            } catch (e: Exception) {
                Logging.logErrorWithException(TAG, "Exception while animating. ${e.message}", e)
            }
        }
    }

    /**
     * Sizes the tile to the bitmap and parks it at the parent's bottom-right corner. For example,
     * a 1080-wide parent and a 400-wide bitmap give x = 680.
     */
    internal fun remeasure(bitmapW: Int, bitmapH: Int, activity: Activity) {
        Logging.log(TAG, "remeasure($bitmapW, $bitmapH)")

        if (tile != null) {
            val screenDimensions = ViewUtil.getViewDimension(activity.getRootContainer())
            val parent = tile!!.parent
            if (parent == null) {
                Logging.log(TAG, "Odd state, Tile Parent is null. Can't get screen dimensions.")
            } else {
                Logging.log(TAG, "Screendimension y: ${screenDimensions.x}, height: ${screenDimensions.y}.")
                val parentView = parent as View

                tile!!.layoutParams.height = bitmapH
                tile!!.layoutParams.width = bitmapW

                val count = AtomicInteger(0)

                tile!!.visibility = View.VISIBLE
                tile!!.alpha = 1.0f
                tile!!.x = (parentView.width - bitmapW).toFloat()
                tile!!.y = (parentView.height - bitmapH).toFloat()

                tile!!.bringToFront()
                tile!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Returning true lets each frame draw while the tile has no size yet;
                        // after 1000 such passes the listener is removed and no animation starts.
                        if (!(tile!!.width > 0 && tile!!.height > 0)) {
                            Logging.log(TAG, "onPreDraw #${count.get()}. Still no height on tile.")
                            if (count.incrementAndGet() > 1000) {
                                // Too many pre-draw passes without a size - abort rather than loop forever.
                                tile!!.viewTreeObserver.removeOnPreDrawListener(this)
                                return true
                            }
                            return true
                        }

                        tile!!.viewTreeObserver.removeOnPreDrawListener(this)
                        // Remove this preDrawListener first (we consider this poll done).

                        Logging.log(TAG, "In preDraw. Window x: ${screenDimensions.x}, y: ${screenDimensions.y}. Tile x: ${tile!!.x}, y: ${tile!!.y}, w: ${tile!!.width}, h: ${tile!!.height}")

                        // Starts just below the container's bottom edge and ends with the tile
                        // fully visible. A 1920 height and a 300 tile height give 1920 to 1620.
                        val startY = screenDimensions.y
                        val endY = screenDimensions.y - tile!!.height
                        Logging.log(TAG, "Calling animate($startY, $endY)")
                        animate(startY, endY, activity)

                        return true
                    }
                })
            } // End of else parent not null.
        } // End of tile != null check.
    }

    /**
     * Returns null on any exception, and also when decoding yields no bitmap. use() closes the
     * stream in both cases. The caller moves this call onto Dispatchers.IO.
     */
    suspend fun downloadImage(urlString: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            Logging.log(TAG, "downLoadImage($urlString)")
            val url = URL(urlString)
            Logging.log(TAG, "downLoadImage -> URL object created: $url")
            bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
            Logging.log(TAG, "downloadImage -> Bitmap fetched!")
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "downloadImage -> Failed to download image for url: $urlString. Exception (${e.javaClass.simpleName}): ${e.message}", e)
        }

        return bitmap
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // Cleared before the visibility check, so a show() still downloading drops its result even
        // when nothing is on screen yet.
        isShowingTile.set(false)
        if (tileIsVisible(activity)) {
            scope.launch {
                val startY = tile!!.y.toInt()
                // Animates from the tile's current y down to the container's full height, off the
                // bottom edge.
                val endY = ViewUtil.getViewDimension(activity.getRootContainer()).y
                animate(startY, endY, activity)
            }
        }
    }

    fun show(url: String, activity: Activity) {
        Logging.log(TAG, "show($url)")
        setEnabled(true, activity)

        // setEnabled runs even when this early return is taken.
        if (isShowingTile.get() || tileIsVisible(activity)) {
            Logging.log(TAG, "show() -> wont show tile. isShowingTile = $isShowingTile")
            return
        }

        // Set before launching, so a second show() that arrives during the download returns early.
        isShowingTile.set(true)
        scope.launch(Dispatchers.Main) {
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")
                // The tile is created only once and stays attached; it starts transparent until
                // remeasure() sets alpha to 1.
                tile = ImageView(activity)

                tile!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                tile!!.scaleType = ImageView.ScaleType.CENTER
                tile!!.setBackgroundColor(Color.TRANSPARENT)
                tile!!.alpha = 0.0f
                tile!!.setOnClickListener(PromoTileClickListener(this@PromoTile))

                activity.getRootContainer().addView(tile)
            }

            isLoadingImage.set(true)

            try {
                val result = withContext(Dispatchers.IO) { downloadImage(url) }
                // Check again that the current state allows showing.
                if (!isShowingTile.get()) {
                    isShowingTile.set(false)
                    isLoadingImage.set(false)
                } else {
                    // A non-null bitmap is shown and measured, and the coroutine ends here. A null
                    // bitmap falls through and resets both flags.
                    result?.run {
                        isLoadingImage.set(false)

                        tile?.setImageBitmap(result)

                        remeasure(result.width, result.height, activity)
                        return@launch
                    }

                    isShowingTile.set(false)
                    isLoadingImage.set(false)
                }
            } catch (e: Exception) {
                Logging.log(TAG, "show() -> Failed to download image for url: $url. Exception: ${e.message}")
                isShowingTile.set(false)
                isLoadingImage.set(false)
            }
        }
    } // End of show().
}
