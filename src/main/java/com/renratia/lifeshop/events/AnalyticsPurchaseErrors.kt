package com.renratia.lifeshop.events

/**
 * The reasons a purchase error is reported to analytics with.
 */
enum class AnalyticsPurchaseErrors {
    UserCancelled, AlreadyPurchased, ProductUnavailable, PurchasingUnavailable, SignatureInvalid, NotServerValidated, Unknown
}
