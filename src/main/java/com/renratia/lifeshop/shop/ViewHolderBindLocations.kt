/*
 * Binds a map item by first loading, in parallel, the pixel sizes of the background and every
 * location image, then loading the background with Glide and placing each location over it once
 * the image is ready. The coroutine phase fills the size map and ratio, and the Glide callback
 * reads them, so the Glide request starts only after awaitAll returns. The listener hears about
 * the loaded item only after the locations have been added.
 */
package com.renratia.lifeshop.shop

import android.view.ViewGroup
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.utils.Size2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Suspends until every size has loaded, so it must be called from a coroutine; the ratio is passed
 * in so the callback below can read the value set here.
 */
internal suspend fun ShopMapViewAdapter.ViewHolder.bindLocations(
    sizemap: MutableMap<String, Size2>,
    ratio: Ref.FloatRef,
    preferredWidth: Int,
    background: ImageView,
    preferredHeight: Float,
    item: MapItemModel,
    screenType: ScreenType,
    listener: MapItemListener
) {
    //wait until the sizes of the background and all location images are loaded
    coroutineScope {
        mutableListOf(
            async {
                sizemap[item.backgroundUrl] =
                    loadSize(item.backgroundUrl, itemView.context)
                // Scale that maps the background's real height onto the preferred height; for
                // example, a preferred height of 600 over a 1200-pixel background gives 0.5.
                ratio.element = preferredHeight / sizemap[item.backgroundUrl]!!.height
            }
        ).apply {
            // Starts one load per location URL; a repeated URL is loaded again and writes to the
            // same key.
            this.addAll(item.locations.map { it.imageUrl }.map { imageUrl ->
                async {
                    sizemap[imageUrl] = loadSize(imageUrl, itemView.context)
                }
            })
        }.awaitAll()
    }

    Glide
        .with(itemView)
        .load(item.backgroundUrl)
        .listener(
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide handle the failure; no locations are added and
                    // the listener is not told the item loaded.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    item.locations.forEach { location ->
                        val size = sizemap[location.imageUrl] ?: Size2(-1, -1)
                        if (screenType == ScreenType.PHONE) {
                            // Location sizes use the background's ratio so they keep their scale
                            // against it; at 0.5, a 200-pixel-wide image becomes 100 pixels wide.
                            addLocation(
                                itemView as ViewGroup,
                                location,
                                preferredWidth,
                                preferredHeight.toInt(),
                                (size.width * ratio.element).toInt(),
                                (size.height * ratio.element).toInt(),
                                screenType,
                                location.state == IAPState.unlocked
                            )
                        } else {
                            addLocation(
                                itemView as ViewGroup,
                                location,
                                preferredWidth,
                                preferredHeight.toInt(),
                                (size.width * ratio.element).toInt(),
                                (size.height * ratio.element).toInt(),
                                screenType,
                                location.state == IAPState.unlocked
                            )
                        }
                    }
                    listener.onMapItemLoaded()
                    // Returning false lets Glide go on to put the drawable into the background
                    // view.
                    return false
                }
            }
        )
        .into(background)
}
