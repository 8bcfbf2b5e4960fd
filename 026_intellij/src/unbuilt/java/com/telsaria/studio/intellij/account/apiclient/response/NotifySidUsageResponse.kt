/*
 * Wraps the SID usage status string and converts it to a NotifySidUsageResult, mapping a missing
 * or unrecognized status to UNKNOWN.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.NotifySidUsageResult

data class NotifySidUsageResponse(
    val status: String?
) : StoreApiResponseEntity() {

    fun toNotifySidUsageResult() = NotifySidUsageResult(parseStatus(status))

    private fun parseStatus(status: String?) = try {
        if (status == null) {
            NotifySidUsageResult.Status.UNKNOWN
        } else {
            // valueOf matches enum names exactly, including case, so any other spelling throws and
            // falls to UNKNOWN.
            NotifySidUsageResult.Status.valueOf(status)
        }
    } catch (e: IllegalArgumentException) {
        NotifySidUsageResult.Status.UNKNOWN
    }
}
