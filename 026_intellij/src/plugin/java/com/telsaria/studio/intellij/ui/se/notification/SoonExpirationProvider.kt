/*
 * Reads the soon-expiration window from a system property, using three days when the property is
 * unset or cannot be parsed.
 */
package com.telsaria.studio.intellij.ui.se.notification

import java.time.Duration

object SoonExpirationProvider : () -> Duration {

    fun read(): Duration = getSystemProperty(
        NotificationSettings.of("soonExpirationDuration"),
        Duration.ofDays(3),
        DurationParser
    )

    override fun invoke(): Duration = read()

}
