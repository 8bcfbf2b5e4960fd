/*
 * Carries a trial-availability answer whose optional end date is parsed from yyyy-MM-dd text only
 * when asked for.
 */
package com.telsaria.studio.backend.ls.api.repo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

data class CheckTrialAvailableResponse(val available : Boolean,
                                       val sid: String?,
                                       val endDate: String?) {
    @Throws(ParseException::class)
    fun getEndDateParsed(): Date? {
        // A null endDate gives null, and text that fails to parse throws ParseException.
        return endDate?.let {  SimpleDateFormat("yyyy-MM-dd").parse(it) }
    }
}
