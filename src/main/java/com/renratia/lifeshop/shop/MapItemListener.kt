package com.renratia.lifeshop.shop

/** Told when a map page has loaded its images. */
interface MapItemListener {
    fun onMapItemLoaded()
}
