/*
 * Four activity lifecycle stages, listed in the order they occur.
 */
package com.renratia.lifeshop.events

enum class LifeCycleState { ON_CREATE, ON_RESUME, ON_PAUSE, ON_DESTROY }
