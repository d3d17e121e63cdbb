/*
 * Holds platform and version plus three immutable flags: update exists, app lock and store lock.
 */
package com.renratia.lifeshop.model

data class VersionResponse(
    val platform: String,
    val version: String,
    val updateExists: Boolean,
    val lockApp: Boolean,
    val lockStore: Boolean
)
