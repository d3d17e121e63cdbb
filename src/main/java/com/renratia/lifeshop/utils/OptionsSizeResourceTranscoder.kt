/*
 * Glide transcoder that turns decoded BitmapFactory.Options into a Size2 holding outWidth and
 * outHeight, so a load can yield image dimensions.
 */
package com.renratia.lifeshop.utils

import android.graphics.BitmapFactory

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder

class OptionsSizeResourceTranscoder : ResourceTranscoder<BitmapFactory.Options, Size2> {
    override fun transcode(resource: Resource<BitmapFactory.Options>, options: Options): Resource<Size2>? {
        val bitmapOptions: BitmapFactory.Options = resource.get()
        logDebug("GlideModule", "Transcoding ${bitmapOptions.outWidth}, ${bitmapOptions.outHeight}")
        // If bounds decoding failed, BitmapFactory sets both values to -1, and that passes through
        // unchanged as Size2(-1, -1).
        return SimpleResource(Size2(bitmapOptions.outWidth, bitmapOptions.outHeight))
    }
}
