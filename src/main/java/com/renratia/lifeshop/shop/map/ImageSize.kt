/*
 * Pairs an image's width and height, as reported while preloading images.
 */
package com.renratia.lifeshop.shop.map

data class ImageSize(val w: Int, val h: Int)
