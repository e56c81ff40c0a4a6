/*
 * Wraps one private EventBus instance, so only subscribers registered through this object receive
 * events posted through it.
 */
package com.solritec.smartnote.util

import android.util.Log

import org.greenrobot.eventbus.EventBus

private val TAG = "EventBusUtils"

object EventBusUtils {
    /**
     * An exception thrown inside a subscriber reaches the posting call instead of only being
     * logged.
     */
    private val eventBus = EventBus.builder()
            .throwSubscriberException(true)
            .build()

    fun register(subscriber: Any) {
        Log.d("EventBusUtils", "register $subscriber")
        eventBus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        Log.d("EventBusUtils", "unregister $subscriber")
        eventBus.unregister(subscriber)
    }

    fun post(event: Any) {
        eventBus.post(event)
    }

    fun postSticky(event: Any) {
        eventBus.postSticky(event)
    }
}
