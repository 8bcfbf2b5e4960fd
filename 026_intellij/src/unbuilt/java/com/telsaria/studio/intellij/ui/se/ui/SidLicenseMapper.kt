/*
 * Extension on LicenseInfoCompanion that converts a SidLicenseInfo into a LicenseInfo. It copies
 * the sid, name and company, formats the end date with DateFormatUtil.formatAboutDialogDate, and
 * derives the state and type from the flags.
 */
@file:JvmName("SidLicenseMapper")

package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.sm.SidLicenseInfo
import com.intellij.util.text.DateFormatUtil

fun LicenseInfoCompanion.createFromSid(sidLicenseInfo: SidLicenseInfo): LicenseInfo {
    // Banned is checked first, so a license that is both banned and expired becomes Banned; only a
    // license with neither flag becomes Active.
    val state = when {
        sidLicenseInfo.isBanned -> LicenseItem.Banned
        sidLicenseInfo.isExpired -> LicenseItem.Expired
        else -> LicenseItem.Active
    }
    // Only the trial flag picks the type; a license that is not a trial is Commercial, even if it
    // is banned or expired.
    val type = if (sidLicenseInfo.isTrial) LicenseType.Trial else LicenseType.Commercial
    return LicenseInfo(
        sidLicenseInfo.sid,
        DateFormatUtil.formatAboutDialogDate(sidLicenseInfo.endDate),
        state = state,
        type = type,
        userName = sidLicenseInfo.name,
        organizarion = sidLicenseInfo.company
    )
}
