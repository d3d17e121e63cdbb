/*
 * Preloads one image URL through Glide and suspends until the load ends, then returns its size or
 * a failure. The size callback stores the target's size first, and a successful load then
 * overwrites it with the drawable's intrinsic size. A failed load stores FailedDownload with the
 * exception message. Each end callback sets done, which a polling loop checks.
 */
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@SuppressLint("CheckResult")
suspend fun preloadImages(context: Context, url: String): ImageDownloadResult {
    // Atomic, as the callbacks run on the main thread while the caller may poll from another.
    val result = AtomicReference<ImageDownloadResult?>(null)
    val done = AtomicBoolean(false)
    Glide.with(context)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                result.set(FailedDownload(url, e?.message ?: "Unknown"))
                // Returning true tells Glide that this listener has handled the failure.
                done.set(true)
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // The drawable's own size replaces the requested size from onSizeReady. Returning
                // false lets the preload target clear the request.
                resource?.let { result.set(SuccessfulDownload(url, ImageSize(it.intrinsicWidth, it.intrinsicHeight))) }
                done.set(true)
                return false
            }
        })
        .preload()
        .getSize(object : SizeReadyCallback {
            override fun onSizeReady(width: Int, height: Int) {
                logDebug("MapItemImageLoader", "Glide.getSize($width, $height) for url: $url")
                result.set(SuccessfulDownload(
                    url,
                    ImageSize(width, height)
                ))
            }
        })
    // Polls every 10 ms; the coroutine suspends rather than blocking, and the loop waits for as
    // long as the load takes.
    while (!done.get()) {
        delay(10)
    }
    // The result is null only when the load finished without a drawable and no size had been
    // reported.
    return result.get() ?: FailedDownload(
        url,
        "This is quite weird...."
    )
}
