/*
 * Carries one status value telling how a sid usage notification ended.
 */
package com.telsaria.studio.intellij.account.data.entity

data class NotifySidUsageResult(
        val status: Status
) {
    enum class Status {
        ALREADY_NOTIFIED,
        SUCCESS,
        UNKNOWN
    }
}
