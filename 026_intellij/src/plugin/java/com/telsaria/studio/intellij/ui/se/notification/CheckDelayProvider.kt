/*
 * Reads the check delay from a system property as an ISO-8601 duration, using six hours when the
 * property is unset or fails to parse.
 */
package com.telsaria.studio.intellij.ui.se.notification

import java.time.Duration

object CheckDelayProvider : () -> Duration {

    fun read(): Duration = getSystemProperty(
        NotificationSettings.of("checkDelayDuration"),
        Duration.ofHours(6),
        DurationParser
    )

    override fun invoke(): Duration = read()
}
