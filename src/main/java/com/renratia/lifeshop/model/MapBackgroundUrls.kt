/*
 * Holds mutable active and inactive background URLs, and is Serializable so it can be written with
 * Java serialization.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class MapBackgroundUrls(
    var active : String,
    var inactive : String
):Serializable
