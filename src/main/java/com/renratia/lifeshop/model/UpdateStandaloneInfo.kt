/*
 * Immutable grouping of a package name and app name with two Int icon values.
 */
package com.renratia.lifeshop.model

data class UpdateStandaloneInfo(
    val packageName: String,
    val appName: String,
    val appIcon: Int,
    val updateAppIcon: Int
)
