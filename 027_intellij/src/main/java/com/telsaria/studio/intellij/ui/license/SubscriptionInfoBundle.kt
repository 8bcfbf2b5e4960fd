/*
 * Immutable snapshot of one subscription's owner, expiry, key and status flags, plus an optional
 * email, name, item list and overview link that default to null.
 */
package com.telsaria.studio.intellij.ui.license

import java.time.LocalDate

data class SubscriptionInfoBundle(
        val ownerName: String?,
        val ownerCompany: String?,
        val expiryDate: LocalDate,
        val licenseKey: String,
        val isExpired: Boolean,
        val isBanned: Boolean,
        val isTrial: Boolean,
        val email: String? = null,
        val licenseName: String? = null,
        val items: List<SubscriptionState>? = null,
        val overviewSubscriptionLink: String? = null
)
