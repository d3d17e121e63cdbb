/*
 * Two network states: connected, or connection lost.
 */
package com.renratia.lifeshop.events

enum class NetworkState { NETWORK_OK, NETWORK_GONE }
