/*
 * Base Glide target for bitmaps that asks for the original image size and keeps the request Glide
 * assigns, so Glide can read it back and clear it. Subclasses must supply onLoadFailed; the other
 * lifecycle hooks do nothing.
 */
package com.renratia.lifeshop.shop.map

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

abstract class SizeTarget : Target<Bitmap> {
    private var bitmap: Bitmap? = null
    private var request: Request? = null

    override fun getSize(cb: SizeReadyCallback) {
        // SIZE_ORIGINAL in both dimensions makes Glide load the image without downscaling.
        cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
    }

    override fun removeCallback(cb: SizeReadyCallback) {

    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    /**
     * Drops the request and bitmap references this target holds.
     */
    override fun onDestroy() {
        request = null
        bitmap = null
    }

    override fun onLoadStarted(placeholder: Drawable?) {

    }

    abstract override fun onLoadFailed(errorDrawable: Drawable?)

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        resource.width
    }

    override fun getRequest(): Request? {
        return request
    }

    override fun setRequest(request: Request?) {
        this.request = request
    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }
}
