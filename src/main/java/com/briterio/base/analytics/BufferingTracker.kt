/*
 * Holds analytics events until consent arrives, then hands them to the wrapped tracker. While
 * consent is false, track queues events; setConsent(true) replays the queue in arrival order and
 * clears it. Both run under one lock, so a track call cannot slip between the replay and the
 * clear. Setting consent back to false makes later events queue again.
 */
package com.briterio.base.analytics

import co.novemberfive.android.analytics.CoreTracker
import co.novemberfive.android.analytics.Tracker

// Holds tracked events until consent is given, then forwards them to the real tracker.
class BufferingTracker(private val realTracker: Tracker) : CoreTracker() {
    private val lock = Any()
    private val eventQueue = mutableListOf<QueuedEvent>()

    @Volatile
    private var hasConsent: Boolean = false

    fun setConsent(consent: Boolean) = synchronized(lock) {
        hasConsent = consent
        if (consent) flushQueue()
    }

    private fun flushQueue() {
        eventQueue.forEach { event ->
            realTracker.track(event.eventName, event.eventType, event.properties)
        }
        eventQueue.clear()
    }

    override fun isLoaded() = realTracker.isLoaded()

    override fun load() = realTracker.load()

    override fun track(eventName: String, eventType: String, properties: Map<String, String>?) {
        synchronized(lock) {
            if (hasConsent) {
                realTracker.track(eventName, eventType, properties)
            } else {
                // Copying the map means later changes the caller makes do not alter the queued
                // event.
                eventQueue.add(QueuedEvent(eventName, eventType, properties?.toMutableMap()))
            }
        }
    }

    override fun setHashedUserId(userId: String?): Tracker {
        realTracker.setHashedUserId(userId)
        // Returning the wrapper keeps chained calls going through the buffer.
        return this
    }

    private data class QueuedEvent(
        val eventName: String,
        val eventType: String,
        val properties: Map<String, String>?
    )

}
