/*
 * Wraps the exception from a failed Life server call.
 */
package com.renratia.lifeshop.model

data class Failure(val exception: Exception) : LifeServerResult<Nothing>()
