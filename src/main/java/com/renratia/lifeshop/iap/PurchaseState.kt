package com.renratia.lifeshop.iap

/** A store purchase's state. */
enum class PurchaseState { PURCHASED, PENDING, CANCELED, UNKNOWN }
