/*
 * Wraps the store's reply to a SID usage notification and turns its raw status text into a
 * NotifySidUsageResult.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.NotifySidUsageResult

data class NotifySidUsageResponse(val status: String?): StoreApiResponseEntity() {
    fun toNotifySidUsageResult() = NotifySidUsageResult(parseStatus(status))

    /**
     * A null status yields UNKNOWN, and so does any text that is not an exact Status constant
     * name, since valueOf is case-sensitive and throws.
     */
    private fun parseStatus(status: String?): NotifySidUsageResult.Status {
        return try {
            status?.let { NotifySidUsageResult.Status.valueOf(it) } ?:
            NotifySidUsageResult.Status.UNKNOWN
        } catch (ex: IllegalArgumentException) {
            NotifySidUsageResult.Status.UNKNOWN
        }
    }
}
