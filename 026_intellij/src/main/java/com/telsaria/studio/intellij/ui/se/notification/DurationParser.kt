/*
 * Parses text as an ISO-8601 duration such as "PT6H", and can be passed wherever a
 * text-to-Duration function is expected.
 */
package com.telsaria.studio.intellij.ui.se.notification

import java.time.Duration

object DurationParser : (CharSequence) -> Duration {

    fun parse(duration: CharSequence): Duration = Duration.parse(duration)

    override fun invoke(p1: CharSequence): Duration = parse(p1)
}
