/*
 * Declares a message-bus topic, named by the interface's simple name, on which a new
 * StudioLicenseState is delivered to onSubscriptionStateChanged.
 */
package com.telsaria.studio.backend.events

import com.telsaria.studio.backend.util.license.newImpl.StudioLicenseState
import com.intellij.util.messages.Topic

interface SubscriptionStateChangedListener {
    fun onSubscriptionStateChanged(licenseState: StudioLicenseState)

    companion object {
        @JvmField
        val TOPIC = Topic<SubscriptionStateChangedListener>(SubscriptionStateChangedListener::class.java.simpleName, SubscriptionStateChangedListener::class.java)
    }
}
