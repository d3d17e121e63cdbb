/*
 * Pairs a user identifier with the market it belongs to.
 */
package com.renratia.lifeshop.iap

data class UserData(
    val market: String,
    val userId: String
)
