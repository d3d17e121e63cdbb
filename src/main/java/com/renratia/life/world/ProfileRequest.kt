/*
 * Bundles name, email, password and device id into one value; Serializable lets it go into Bundles
 * or Intent extras.
 */
package com.renratia.life.world

import java.io.Serializable

data class ProfileRequest(
        val name: String,
        val email: String,
        val password: String,
        val deviceId: String
) : Serializable
