/*
 * Helpers for the subscription checker: a Date converted to local time in the system zone, and a
 * system property read through a parser with a default.
 */
package com.telsaria.studio.intellij.ui.se.notification

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

fun Date.toLocalDateTime(): LocalDateTime =
        LocalDateTime.ofInstant(this.toInstant(), ZoneId.systemDefault())

fun <T> String.getPropertyOrDefault(
        defaultValue: T,
        parser: (String) -> T,
        fallbackOnError: Boolean = true
): T {
    return try {
        // A missing property gives the default. A parse error also gives the default, unless
        // fallbackOnError is false, in which case it is rethrown.
        System.getProperty(this)?.let(parser) ?: defaultValue
    } catch (e: Exception) {
        if (fallbackOnError) {
            defaultValue
        } else {
            throw e
        }
    }
}
