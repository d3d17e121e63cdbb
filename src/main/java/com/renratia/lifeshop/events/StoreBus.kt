package com.renratia.lifeshop.events

import org.greenrobot.eventbus.EventBus

/**
 * The shop's own event bus, apart from the game's default bus.
 */
val storeBus: EventBus by lazy { StoreBusFactory() }
