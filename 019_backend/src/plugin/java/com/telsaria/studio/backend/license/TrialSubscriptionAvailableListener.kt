/*
 * Declares a topic for trial-available events and a helper that returns a publisher on the
 * application message bus.
 */
package com.telsaria.studio.backend.license

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

/**
 * Message bus listener for trial subscription event
 */
interface TrialSubscriptionAvailableListener {
    fun trialSubscriptionAvailable(event: TrialSubscriptionAvailableEvent)

    companion object TrialSubscriptionAvailablePublisher {
        @JvmField
        val topic = Topic.create("Trial subscription available",  TrialSubscriptionAvailableListener::class.java)

        // syncPublisher returns a proxy of this interface, and each call on it runs every
        // subscriber's handler before returning.
        fun getPublisher(): TrialSubscriptionAvailableListener =
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
    }
}
