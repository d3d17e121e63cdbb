package com.renratia.lifeshop.model

/**
 * A pack's state for this player, as the server and the shop give it.
 */
enum class IAPState { none, locked, unlocked, redeemable, needsupdate, incompatible }
