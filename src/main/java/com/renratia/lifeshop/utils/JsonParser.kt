/*
 * Keeps one shared Moshi with Kotlin reflection adapters; the private helpers fetch it through
 * getJsonparser and build a new adapter for the reified type on each call.
 */
package com.renratia.lifeshop.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

@JvmField
val jsonparser: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

private inline fun <reified T : Any> fromJson(json: String?): T? {
    return getJsonparser().adapter(T::class.java).fromJson(json)
}

private inline fun <reified T : Any> toJson(obj: T): String {
    return getJsonparser().adapter(T::class.java).toJson(obj)
}

fun getJsonparser(): Moshi {
    return jsonparser
}
