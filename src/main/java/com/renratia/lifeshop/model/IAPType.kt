package com.renratia.lifeshop.model

/**
 * How a pack is sold in the store: bought once and kept.
 */
enum class IAPType { nonconsumable }
