/*
 * Holds the checker's run interval and warning window. Each is read once from a JVM system
 * property and parsed as an ISO-8601 duration such as PT6H. A missing or unparsable value falls
 * back to 6 hours and 3 days.
 */
package com.telsaria.studio.intellij.ui.se.notification

import com.intellij.openapi.components.Service
import java.time.Duration

@Service
class SubscriptionStateSettings {
    companion object {
        private const val keyPrefix = "cuba.subscriptionState."

        private fun keyFor(name: String) = "$keyPrefix$name"
    }

    /**
     * Lazy, so a property changed after first access has no effect.
     */
    val checkDelay: Duration by lazy {
        keyFor("checkDelayDuration").getPropertyOrDefault(
                defaultValue = Duration.ofHours(6),
                parser = Duration::parse
        )
    }
    val soonExpiration: Duration by lazy {
        keyFor("soonExpirationDuration").getPropertyOrDefault(
                defaultValue = Duration.ofDays(3),
                parser = Duration::parse
        )
    }
}
