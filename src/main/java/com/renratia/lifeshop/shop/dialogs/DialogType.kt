package com.renratia.lifeshop.shop.dialogs

/** What a LifeDialog tells the player. */
enum class DialogType { NONE, OFFLINE, PURCHASE_ERROR, UNKNOWN_ERROR, PERMISSION, STORE_UNAVAILABLE, REDEEM_PROMPT }
