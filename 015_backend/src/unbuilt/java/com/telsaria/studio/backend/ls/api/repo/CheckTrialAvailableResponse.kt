/*
 * Holds a trial availability check result, with an optional session id and end date.
 */
package com.telsaria.studio.backend.ls.api.repo

import java.text.SimpleDateFormat
import java.util.Date

internal data class CheckTrialAvailableResponse(
    val available: Boolean,
    val sid: String?,
    val endDate: String?
) {

    /**
     * Parsed again on every read as year-month-day. A null endDate gives null, and malformed text
     * throws ParseException.
     */
    val endDateParsed: Date?
        get() = endDate?.let { SimpleDateFormat("yyyy-MM-dd").parse(it) }

}
