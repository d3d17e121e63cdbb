package com.renratia.lifeshop.events

import org.greenrobot.eventbus.EventBus

/**
 * Builds the store EventBus with its logger piped to LifeShop's, and with no-subscriber
 * messages and events and subscriber exception events and throwing disabled.
 */
internal object StoreBusFactory: () -> EventBus {
    /**
     * Subscriber exceptions are neither rethrown nor posted back as events, so a failing
     * subscriber does not break the post.
     */
    override fun invoke(): EventBus {
        return EventBus.builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .sendSubscriberExceptionEvent(false)
            .throwSubscriberException(false)
            .logger(StoreBusLogger())
            .build()
    }
}
