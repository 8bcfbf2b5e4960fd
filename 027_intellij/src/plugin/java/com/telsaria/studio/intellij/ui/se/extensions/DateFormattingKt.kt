/*
 * Formats a LocalDate with DateFormatUtil after converting it to a java.sql.Date at local
 * midnight, so the full format's time part is always midnight.
 */
package com.telsaria.studio.intellij.ui.se.extensions

import com.intellij.util.text.DateFormatUtil
import java.time.LocalDate

fun LocalDate.toPrettyFormat(): String {
    val date = java.sql.Date.valueOf(this)
    return DateFormatUtil.formatAboutDialogDate(date)
}

fun LocalDate.toFullFormat(): String {
    val date = java.sql.Date.valueOf(this)
    return DateFormatUtil.formatDate(date) + " " + DateFormatUtil.formatTimeWithSeconds(date)
}
