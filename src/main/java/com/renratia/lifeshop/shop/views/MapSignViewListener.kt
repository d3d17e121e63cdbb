package com.renratia.lifeshop.shop.views

/** Told of a tap on a map's sign, at the tap in window coordinates. */
interface MapSignViewListener {
    fun onMapSignViewClick(x: Float, y: Float)
}
