/*
 * Immutable value holding a clicked view with its id, position, product and pack ids, price text,
 * pack type and row; equality compares all eight fields.
 */
package com.renratia.lifeshop.events

import android.view.ViewGroup
import com.renratia.lifeshop.model.PackType

data class ProductClickedEvent(
    val view: ViewGroup,
    val viewId: Int,
    val position: Int,
    val productId: String,
    val packId: String,
    val price: String,
    val type: PackType,
    val row: Int
)
