package com.renratia.lifeshop.events

/**
 * This event holds the result of a redeem request.
 *
 * @param code The result of the request.
 */
data class OnRedeemResult(
    val code : Int,
    val result : String
)
