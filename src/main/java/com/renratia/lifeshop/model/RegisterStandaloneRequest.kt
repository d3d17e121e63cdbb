/*
 * Registers a product by id alone; application and store take fixed defaults.
 */
package com.renratia.lifeshop.model

data class RegisterStandaloneRequest (
    val productId:String,
    val applicationId:String="com.renratia.tocalifeworld",
    val store:String = "toca"
)
