/*
 * Builds Glide request options that fit images to center and round their corners, with 16 pixels
 * for shop detail images and 2 for shop item images.
 */
package com.renratia.lifeshop.utils

import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

fun shopDetailImageRequestOptions(): RequestOptions {
    return RequestOptions().fitCenter().transforms(FitCenter(), RoundedCorners(16))
}

fun shopItemImageRequestOptions(): RequestOptions {
    return RequestOptions().fitCenter().transforms(FitCenter(), RoundedCorners(2))
}
