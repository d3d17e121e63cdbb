package com.renratia.lifeshop.shop.dialogs

/** The purchase result dialog's state. */
enum class PurchaseState { LOADING, SUCCESS, FAILED }
