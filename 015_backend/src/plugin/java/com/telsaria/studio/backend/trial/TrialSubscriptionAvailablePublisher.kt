/*
 * Exposes one shared instance whose publisher sends trial-subscription events on the application
 * message bus under the listener's topic.
 */
package com.telsaria.studio.backend.trial

import com.telsaria.studio.backend.licensing.TrialSubscriptionAvailableListener
import com.intellij.openapi.application.ApplicationManager

class TrialSubscriptionAvailablePublisher private constructor() {
    /**
     * Fetched from the application on each read; calling a method on it runs the topic's
     * subscribers synchronously on the calling thread.
     */
    val publisher: TrialSubscriptionAvailableListener
        get() = ApplicationManager.getApplication().messageBus
                .syncPublisher(
                        TrialSubscriptionAvailableListener.TOPIC
                )

    companion object {
        @JvmStatic
        val instance = TrialSubscriptionAvailablePublisher()
    }
}
