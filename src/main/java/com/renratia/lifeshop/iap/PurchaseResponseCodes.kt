/*
 * Possible outcomes of a purchase request, from success to timeout.
 */
package com.renratia.lifeshop.iap

enum class PurchaseResponseCodes {
    SUCCESS, CANCEL, FAILED, ALREADY_OWNED, INVALID_PURCHASE, INVALID_SIGNATURE, NOT_READY, NOT_IMPLEMENTED, TIMED_OUT
}
