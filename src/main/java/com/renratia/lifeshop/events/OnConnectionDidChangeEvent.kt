/*
 * Carries one NetworkState value, and equality compares only that state.
 */
package com.renratia.lifeshop.events

data class OnConnectionDidChangeEvent(
    val state: NetworkState
)
