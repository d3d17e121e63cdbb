/*
 * Reply type of LifeRepository.registerStandalone, carrying a status string and a purchase id.
 */
package com.renratia.life.world

data class RegisterStandaloneResponse(val status: String,
                                      val purchaseId: String)
