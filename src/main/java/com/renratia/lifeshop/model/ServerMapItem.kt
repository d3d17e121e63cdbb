/*
 * Map entry with optional pack id, display name, background and locations, Serializable.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ServerMapItem(
    val packId: String?,
    val displayName: String,
    val background: MapBackgroundUrls,
    val locations: List<ServerMapItemLocation>,
) : Serializable
