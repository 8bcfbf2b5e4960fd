/*
 * IntelliJ service that exposes notification durations. Each duration is read from its system
 * property once, on first access, and then cached.
 */
package com.telsaria.studio.intellij.ui.se.notification

import com.intellij.openapi.components.Service
import java.time.Duration

@Service
class NotificationSettings {

    val checkDelay: Duration by lazy { CheckDelayProvider() }

    val soonExpiration: Duration by lazy { SoonExpirationProvider() }

    companion object {
        private const val keyPrefix = "cuba.subscriptionState."

        /**
         * For example, of("checkDelayDuration") gives "cuba.subscriptionState.checkDelayDuration".
         */
        internal fun of(name: String): String = keyPrefix + name
    }
}
