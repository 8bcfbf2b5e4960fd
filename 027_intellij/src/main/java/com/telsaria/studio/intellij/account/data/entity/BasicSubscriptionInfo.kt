/*
 * Read-only view of a subscription: its name, add-ons, end date and company, auto-renewal and
 * studio flags.
 */
package com.telsaria.studio.intellij.account.data.entity

import java.time.LocalDate

interface BasicSubscriptionInfo {
    val name: String
    val addons: List<String>
    val isStudioIncluded: Boolean
    val endDate: LocalDate
    val isCompany: Boolean
    val isAutoRenewal: Boolean
}
