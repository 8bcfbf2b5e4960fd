/*
 * Converts a backend subscription record into the UI's LicenseInfo. It maps the record's flags
 * onto a status and a type, and formats the expiration date for display. JvmName exposes this to
 * Java callers as a SubscriptionInfoFactory class.
 */
@file:JvmName("SubscriptionInfoFactory")

package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.intellij.util.text.DateFormatUtil

fun LicenseInfo.Companion.create(licenseInfo: SubscriptionInfo): LicenseInfo {
    // Banned is checked before expired, so a record that is both banned and expired shows as
    // Banned.
    val status = when {
        licenseInfo.isBanned() -> SubscriptionStatus.Banned
        licenseInfo.isExpired() -> SubscriptionStatus.Expired
        else -> SubscriptionStatus.Active
    }

    val type = when (licenseInfo.isTrial()) {
        true -> SubscriptionType.Trial
        else -> SubscriptionType.Commercial
    }

    val expirationDate = licenseInfo.getExpirationDate()

    return LicenseInfo(
        sid = licenseInfo.getSid(),
        expiresOn = DateFormatUtil.formatAboutDialogDate(expirationDate),
        state = status,
        type = type,
        ownerName = licenseInfo.getOwnerName(),
        ownerCompany = licenseInfo.getOwnerCompany()
    )
}
