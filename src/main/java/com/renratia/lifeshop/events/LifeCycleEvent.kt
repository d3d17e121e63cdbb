/*
 * Carries one LifeCycleState value, and equality compares only that state.
 */
package com.renratia.lifeshop.events

data class LifeCycleEvent(val state: LifeCycleState)
