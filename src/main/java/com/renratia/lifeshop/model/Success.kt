/*
 * Wraps a non-null value of type T as the successful LifeServerResult subtype; T is covariant.
 */
package com.renratia.lifeshop.model

data class Success<out T : Any>(
    val data: T
) : LifeServerResult<T>()
