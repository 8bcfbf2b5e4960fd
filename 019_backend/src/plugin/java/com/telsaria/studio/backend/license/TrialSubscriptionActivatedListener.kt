/*
 * Declares a message bus topic and the callback its subscribers implement to learn whether a trial
 * subscription was activated.
 */
package com.telsaria.studio.backend.license

import com.intellij.util.messages.Topic

/**
 * Message bus listener for trial subscription activated
 */
interface TrialSubscriptionActivatedListener {
    fun trialSubscriptionActivated(activated: Boolean)

    companion object ActivatedListenerHolder {
        @JvmField
        val topic = Topic.create("Trial subscription activated",  TrialSubscriptionActivatedListener::class.java)
    }
}
