/*
 * Converts a Date to its calendar day in the JVM's default time zone.
 */
package com.telsaria.studio.intellij.ui.se.extensions

import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

fun Date.toLocalDate(): LocalDate =
        toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
