package com.renratia.lifeshop.shop.views

/** The corner of its location a map price tag points from. */
enum class PriceTagRotation { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
