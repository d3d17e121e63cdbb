package com.renratia.lifeshop.iap

/** The outcome of a purchase: PurchaseSuccess or PurchaseFailed. */
sealed class PurchaseResult
