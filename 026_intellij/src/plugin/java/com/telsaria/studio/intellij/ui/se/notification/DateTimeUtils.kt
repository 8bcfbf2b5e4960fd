/*
 * Converts a Date to local time in the JVM's default zone, and reads typed system properties with
 * a fallback default.
 */
package com.telsaria.studio.intellij.ui.se.notification

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

fun Date.toLocalDateTime(): LocalDateTime =
    LocalDateTime.ofInstant(toInstant(), ZoneId.systemDefault())

fun <T> getSystemProperty(
    key: String,
    default: T,
    parse: (String) -> T,
    previousVersionScheme: Boolean = true
): T {
    return try {
        val rawSetting = System.getProperty(key)
        // A missing property skips parsing, and a parser that returns null also gives the default.
        rawSetting?.let(parse) ?: default
    } catch (e: Exception) {
        // Parse failures give the default unless the flag is false, in which case the exception is
        // rethrown.
        if (previousVersionScheme) {
            default
        } else throw e
    }
}

fun <T> String.getPropertyOrDefault(
        defaultValue: T,
        parser: (String) -> T,
        fallbackOnError: Boolean = true
): T {
    return try {
        // Same contract as getSystemProperty, but called on the property key, for example
        // "k".getPropertyOrDefault(1, String::toInt).
        System.getProperty(this)?.let(parser) ?: defaultValue
    } catch (e: Exception) {
        if (fallbackOnError) {
            defaultValue
        } else {
            throw e
        }
    }
}
