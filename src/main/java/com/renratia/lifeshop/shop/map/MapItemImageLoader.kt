package com.renratia.lifeshop.shop.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.utils.logDebug

import kotlinx.coroutines.delay

/**
 * Suspends by polling every 10 ms until a listener callback sets done.
 */
@SuppressLint("CheckResult")
suspend fun preloadImages(context: Context, url: String): ImageDownloadResult {
    var result: ImageDownloadResult? = null
    var done = false
    Glide.with(context)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // getSize usually reports before loading ends, so a later failure overwrites the
                // success result.
                result = FailedDownload(url, e?.message ?: "Unknown")
                done = true
                // Returning true marks the event handled, so the target isn't notified.
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Only marks completion. The result comes from onSizeReady, not from the drawable.
                done = true
                return true
            }
        })
        .preload()
        .getSize(object : SizeReadyCallback {
            override fun onSizeReady(width: Int, height: Int) {
                logDebug("MapItemImageLoader", "Glide.getSize($width, $height) for url: $url")
                result = SuccessfulDownload(
                    url,
                    ImageSize(width, height)
                )
            }
        })
    while (!done) {
        delay(10)
    }
    // Covers the case where loading finished but no size was reported.
    val r = result ?: FailedDownload(
        url,
        "This is quite weird...."
    )
    return r
}
