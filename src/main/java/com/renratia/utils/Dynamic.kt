/*
 * Wraps an arbitrary JSON object under one data key for DynamicJsonAdapter.
 */
package com.renratia.utils

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Dynamic(val data: Map<String, Any>)
