/*
 * Value carrying one required Boolean, visible; equality and copy are generated from that single
 * field.
 */
package com.renratia.lifeshop.events

data class ToggleLoadDialogEvent(
    val visible: Boolean
)
