package com.renratia.lifeshop.shop.views

/** Told of a tap on a map price tag, at its centre in window coordinates. */
interface PriceTagListener {
    fun onPriceTagClick(x: Float, y: Float)
}
