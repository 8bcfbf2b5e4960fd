/*
 * Holds the result of a sid-usage notification as one of three fixed statuses.
 */
package com.telsaria.studio.intellij.account.data.entity

data class NotifySidUsageResult(val status: Status) {
    enum class Status { ALREADY_NOTIFIED, SUCCESS, UNKNOWN }
}
