/*
 * Carries the id of the product whose detail view will animate down.
 */
package com.renratia.lifeshop.events

data class DetailViewWillAnimateDownEvent(
    val productId: String
)
