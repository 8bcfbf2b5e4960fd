/*
 * Carries only the BasicSubscriptionInfo fields, without the id, user count, licensee, email and
 * trial flag of DetailedSubscriptionInfo.
 */
package com.telsaria.studio.intellij.account.data.entity

import java.time.LocalDate

data class LightSubscriptionInfo(
    override val name: String,
    override val addons: List<String>,
    override val isStudioIncluded: Boolean,
    override val endDate: LocalDate,
    override val isCompany: Boolean,
    override val isAutoRenewal: Boolean
) : BasicSubscriptionInfo
