/*
 * Holds the full details of one subscription: id, user count, licensee, email and trial flag, on
 * top of the BasicSubscriptionInfo fields.
 */
package com.telsaria.studio.intellij.account.data.entity

import java.time.LocalDate

data class DetailedSubscriptionInfo(
    val id: String,
    override val name: String,
    override val addons: List<String>,
    override val isStudioIncluded: Boolean,
    val userCount: Int,
    override val endDate: LocalDate,
    val licensedTo: String,
    val licenseEmail: String,
    val trial: Boolean,
    override val isCompany: Boolean,
    override val isAutoRenewal: Boolean
) : BasicSubscriptionInfo
