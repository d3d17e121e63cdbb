/*
 * Carries a single token string; the data class gives value equality and copy.
 */
package com.renratia.lifeshop.model

data class TokenResponse(val token: String)
