/*
 * Only productId must be given; applicationId and store fall back to fixed defaults.
 */
package com.renratia.life.world

data class RegisterStandaloneRequest(val productId: String,
                                     val applicationId: String = "com.renratia.tocalifeworld",
                                     val store: String = "toca")
