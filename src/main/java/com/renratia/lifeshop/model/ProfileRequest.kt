/*
 * Profile sign-up fields including password and device id, Serializable.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ProfileRequest (
    val name:String,
    val email:String,
    val password:String,
    val deviceId:String
) : Serializable
