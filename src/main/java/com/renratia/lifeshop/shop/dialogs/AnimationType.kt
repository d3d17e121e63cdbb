package com.renratia.lifeshop.shop.dialogs

/** How a dialog comes in and goes out. */
enum class AnimationType { NONE, FADE, SLIDE_UP }
