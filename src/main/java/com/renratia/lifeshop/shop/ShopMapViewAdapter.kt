/*
 * Shows shop map pages in an endlessly repeating RecyclerView list. Each page binds a background
 * image and then places location images with price tags on it, fetching image sizes through Glide
 * inside coroutines on the main thread. The adapter counts pages bound against pages whose load
 * finished, and it posts OnMapFullyLoaded on storeBus once the two counts match. Taps on signs,
 * price buttons and price tags post MapItemClickedEvent with the pack id and the tap's screen
 * coordinates. All page loads share one scope, whose job is cancelled on ON_DESTROY, and a
 * holder's load that is still running is cancelled when the holder is rebound.
 */
package com.renratia.lifeshop.shop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.OnMapFullyLoaded
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.inflate
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.MapLocationModel
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.views.MapPriceTagView
import com.renratia.lifeshop.shop.views.MapSignView
import com.renratia.lifeshop.shop.views.MapSignViewListener
import com.renratia.lifeshop.shop.views.PriceTagListener
import com.renratia.lifeshop.shop.views.PriceTagRotation
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.utils.Size2

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Positions run up to Int.MAX_VALUE and wrap over items by remainder, so items must not be empty,
 * because rem by a size of zero throws.
 */
class ShopMapViewAdapter(var items: List<MapItemModel>, private val preferredHeight: Float, val screenType: ScreenType) : RecyclerView.Adapter<ShopMapViewAdapter.ViewHolder>(), LifecycleObserver, MapItemListener {
    companion object {
        val TAG: String = ShopMapViewAdapter::class.java.simpleName
    }

    /**
     * As a SupervisorJob, one page load that fails does not cancel the other loads, while
     * cancelling this job stops every load.
     */
    val job: Job = SupervisorJob()

    /**
     * Loads run on the main dispatcher, so they can add views and start Glide requests directly.
     */
    val scope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext
            get() = job + Dispatchers.Main
    }

    /**
     * This runs only when the adapter has been added as an observer of a lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun cancelCoroutines() {
        if (!job.isCancelled) {
            job.cancel()
        }
    }

    /**
     * This holds the position of the most recent bind, not necessarily the page on screen.
     */
    private var lastPos: Int = 0
    /**
     * Loads started and not cancelled; onBindViewHolder and onMapItemLoaded keep this count and
     * cellsCompleted in step.
     */
    private var cellsBound: Int = 0
    private var cellsCompleted: Int = 0
    var hasLoaded: Boolean = false

    /**
     * This makes the list effectively endless; items repeat every items.size positions.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE
    /**
     * Ids repeat with the items, for example with 3 items positions 4 and 7 both give id 1.
     */
    override fun getItemId(position: Int): Long = position.rem(items.size).toLong()

    /**
     * This returns a position relative to the last bound one, for example lastPos 1000 with a
     * match at index 2 gives 1002, and no match gives lastPos itself.
     */
    fun getNextPositionForPackId(packId: String): Int {
        for ((i, item) in items.withIndex()) {
            // The first item only matches through its locations
            if ((i != 0 && ((packId == item.packId) || (packId == item.name))) || item.locations.any { it.packId == packId })
                return lastPos + i
        }

        return lastPos
    }

    /**
     * This is also true before any bind, since both counters start at 0.
     */
    fun hasFullyLoaded(): Boolean = hasLoaded || (cellsBound == cellsCompleted)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        lastPos = position
        val i = position.rem(items.size)
        // A load still running for the holder's earlier item is cancelled and no longer counted.
        if (holder.job?.isActive == true) {
            holder.job?.cancel()
            cellsBound--
        }
        cellsBound++
        holder.job = holder.bind(items[i], preferredHeight, scope, screenType, this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.shop_map_item, false))

    /**
     * Once hasLoaded is set, later loads are no longer counted, so OnMapFullyLoaded is posted at
     * most once for each adapter.
     */
    override fun onMapItemLoaded() {
        if (!hasLoaded) {
            cellsCompleted++
            if (cellsCompleted == cellsBound) {
                hasLoaded = true

                storeBus.post(OnMapFullyLoaded())
            }
        }
    }

    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Emptying the pool on every recycle keeps recycled holders from being rebound, so each
        // page is bound on a fresh holder.
        recyclerView?.recycledViewPool?.clear()
        super.onViewRecycled(holder)
    }

    /**
     * lastX and lastY hold raw screen coordinates, and job is the load started by the latest bind,
     * which the adapter cancels on rebind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lastX = 0f
        var lastY = 0f
        var job: Job? = null

        /**
         * Root sizes are in pixels, while location and price tag coordinates are fractions of
         * them. The image size is already scaled by the caller.
         */
        internal fun addLocation(
            root: ViewGroup,
            location: MapLocationModel,
            rootWidth: Int,
            rootHeight: Int,
            imageWidth: Int,
            imageHeight: Int,
            screenType: ScreenType,
            unlocked: Boolean = false
        ) {
            val rotation = pricetagRotationForLocation(location)

            val locationImage = ImageView(root.context)

            locationImage.scaleType = ImageView.ScaleType.FIT_XY

            if (!unlocked)
                // SRC_ATOP draws a translucent white (alpha 130) only over the image's opaque
                // pixels, which pales locked locations.
                locationImage.colorFilter = PorterDuffColorFilter(Color.argb(130, 255, 255, 255), PorterDuff.Mode.SRC_ATOP)

            // For example x 0.25 on a root 800 wide gives a start margin of 200.
            val pricetagLocationX = (location.x * rootWidth).toInt()
            val pricetagLocationY = (location.y * rootHeight).toInt()
            // The price tag offset is added to the location's own fraction before scaling, so 0.25
            // plus 0.05 on 800 places the tag at 240.
            val posX = ((location.x + location.pricetag.x) * rootWidth).toInt()
            val posY = ((location.y + location.pricetag.y) * rootHeight).toInt()
            val layoutParamsSelf = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY)
            layoutParamsSelf.setMarginStart(pricetagLocationX)
            layoutParamsSelf.topMargin = pricetagLocationY
            layoutParamsSelf.width = imageWidth
            layoutParamsSelf.height = imageHeight
            locationImage.layoutParams = layoutParamsSelf

            val priceTag = MapPriceTagView(root.context)
            val viewTreeObserver = priceTag.viewTreeObserver
            // Pre-draw runs after measuring, so the measured size is known. The tag is shifted so
            // its anchor corner, chosen by rotation, sits at the margins set below.
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (rotation == PriceTagRotation.TOP_LEFT || rotation == PriceTagRotation.BOTTOM_LEFT) {
                        priceTag.x = priceTag.x - priceTag.measuredWidth
                    }
                    if (rotation == PriceTagRotation.TOP_LEFT || rotation == PriceTagRotation.TOP_RIGHT) {
                        priceTag.y = priceTag.y - priceTag.measuredHeight
                    }
                    // The listener is removed after its first run so the shift is applied once; if
                    // the captured observer is no longer alive, the tag's current observer holds
                    // the listener.
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    } else {
                        priceTag.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
            priceTag.setPriceTagData(rotation, location.formattedPrice, location.state, screenType)
            priceTag.setPriceTagClickedListener(object : PriceTagListener {
                override fun onPriceTagClick(x: Float, y: Float) {
                    // The tap coordinates come from the price tag view, and the event always
                    // carries PackType.pack.
                    storeBus.post(MapItemClickedEvent(location.packId, PackType.pack, x, y))
                }
            })
            val layoutParamsView = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY)
            layoutParamsView.setMarginStart(posX)
            layoutParamsView.topMargin = posY
            priceTag.layoutParams = layoutParamsView

            // The image is requested at the scaled size, so it matches the layout size set above.
            Glide.with(root.context).load(location.imageUrl).apply(RequestOptions().override(imageWidth, imageHeight)).into(locationImage)
            root.addView(locationImage)
            root.addView(priceTag)

            locationImage.requestLayout()
            priceTag.requestLayout()
        }

        /**
         * For example 135 degrees gives BOTTOM_LEFT, and any value outside 0 to 359 falls to
         * TOP_LEFT.
         */
        private fun pricetagRotationForLocation(location: MapLocationModel): PriceTagRotation {
            val degrees = location.pricetag.rotation

            return when (degrees) {
                in 0..89 -> PriceTagRotation.BOTTOM_RIGHT
                in 90..179 -> PriceTagRotation.BOTTOM_LEFT
                in 180..269 -> PriceTagRotation.TOP_LEFT
                in 270..359 -> PriceTagRotation.TOP_RIGHT
                else -> PriceTagRotation.TOP_LEFT
            }
        }

        /**
         * This stores the event's raw screen coordinates in lastX and lastY.
         */
        private fun trackPosition(event: MotionEvent) {
            lastX = event.rawX
            lastY = event.rawY
        }

        fun bind(item: MapItemModel, preferredHeight: Float, scope: CoroutineScope, screenType: ScreenType, listener: MapItemListener): Job {
            val view: View = itemView

            // The container width is preferredHeight divided by this factor, for example 400 gives
            // 595.
            val scaleFactor = 0.6718f
            val containerH = (preferredHeight / scaleFactor).toInt()

            val container = view.findViewById<ViewGroup>(R.id.shop_map_item_container)
            val background = view.findViewById<ImageView>(R.id.shop_map_item_background)
            val mapSign = view.findViewById<View>(R.id.shop_map_item_sign)
            val priceButton = view.findViewById<ScaleableImageButton>(R.id.shop_map_item_sign_price_icon)

            if (mapSign is MapSignView) {
                mapSign.setText(item.name)
                // A blank packId leaves the sign without a listener and hides the price button.
                if (item.packId.isNotBlank()) {
                    mapSign.setMapSignViewListener(object : MapSignViewListener {
                        override fun onMapSignViewClick(x: Float, y: Float) {
                            storeBus.post(MapItemClickedEvent(item.packId, PackType.pack, x, y))
                        }
                    })

                    priceButton.visibility = View.VISIBLE
                    priceButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val screenLocation = IntArray(2)
                            val locationInWindow = IntArray(2)
                            priceButton.getLocationOnScreen(screenLocation)
                            priceButton.getLocationInWindow(locationInWindow)

                            // The tap point is the button's centre on screen. For example left 300
                            // with width 81 gives 340, because half the width is integer division.
                            storeBus.post(MapItemClickedEvent(item.packId, PackType.pack,
                                screenLocation[0].toFloat() + priceButton.measuredWidth / 2,
                                screenLocation[1].toFloat() + priceButton.measuredHeight / 2
                            ))
                        }
                    })
                    priceButton.invalidate()
                    priceButton.requestLayout()
                } else {
                    // A holder rebound to an item without a pack keeps no earlier item's taps.
                    mapSign.setMapSignViewListener(null)
                    priceButton.visibility = View.GONE
                }
            }

            // containerH is used as the width here, and preferredHeight is the height.
            container.layoutParams.width = containerH
            container.layoutParams.height = preferredHeight.toInt()
            background.layoutParams.width = containerH
            background.layoutParams.height = preferredHeight.toInt()
            container.requestLayout()
            background.requestLayout()

            // Locations an earlier bind of this holder added are removed; the background stays.
            container.removeViews(1, container.childCount - 1)
            // This caches sizes by image url for this bind only, so repeated location images are
            // measured once.
            val sizes = mutableMapOf<String, Size2>()

            // The returned job is stored on the holder so a later rebind can cancel it.
            return scope.launch {
                val backgroundSize = loadSize(item.backgroundUrl, background.context)
                // The background request runs only after its size has been read, so the locations
                // are always added after it.
                Glide.with(background.context).load(item.backgroundUrl).apply(RequestOptions().override(containerH, preferredHeight.toInt())).into(background)
                // Location images use the background's scale so they keep their proportion to it,
                // e.g. a background 1000 high at preferredHeight 400 gives 0.4, so a 250x100 image
                // becomes 100x40. A background that failed to load has no size: the locations keep
                // their own.
                val scale = if (backgroundSize.height > 0) preferredHeight / backgroundSize.height else 1f
                val root = itemView.findViewById<ViewGroup>(R.id.shop_map_item_container)
                for (location in item.locations) {
                    // getOrPut suspends on the first use of each url, and the locations are placed
                    // one after another in list order.
                    val size = sizes.getOrPut(location.imageUrl) { loadSize(location.imageUrl, background.context) }
                    addLocation(root, location, containerH, preferredHeight.toInt(), (size.width * scale).toInt(), (size.height * scale).toInt(), screenType)
                }
                // This is reached only if the coroutine is not cancelled, which is why a cancelled
                // load is taken off cellsBound.
                listener.onMapItemLoaded()
            }
        }

        /**
         * This turns Glide's callback into a suspending call by polling a captured variable.
         */
        internal suspend fun loadSize(url: String, context: Context): Size2 {
            var size: Size2? = null
            // A CustomTarget built with no size asks Glide for the image at its original size.
            Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    size = Size2(resource.width, resource.height)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                // An image that fails to load has no size (-1 x -1), so the map still finishes loading.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    size = Size2(-1, -1)
                }
            })
            // Poll until Glide has delivered the bitmap, or failed
            while (size == null) {
                // delay frees the main thread so Glide's callback can run there, and a cancelled
                // coroutine stops here with a CancellationException.
                delay(15L)
            }
            // The loop exits only once size is set, so the assertion cannot fail here.
            return size!!
        }
    }
}
