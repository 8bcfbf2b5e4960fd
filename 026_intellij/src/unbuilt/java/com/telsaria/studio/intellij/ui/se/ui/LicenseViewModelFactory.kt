/*
 * Converts backend LicenseInfo into the dialog's view model. It passes sid and owner fields
 * through unchanged, formats the expiry date, and derives the status and the type.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.sm.LicenseInfo
import com.intellij.util.text.DateFormatUtil

fun LicenseInfoViewModel.Companion.create(i: LicenseInfo): LicenseInfoViewModel {
    return LicenseInfoViewModel(
            i.sid,
            DateFormatUtil.formatAboutDialogDate(i.expiresOn),
            when {
                // Banned is checked before expired, so a license that is both banned and expired
                // shows Banned.
                i.isBanned -> LicenseStatus.Banned
                i.isExpired -> LicenseStatus.Expired
                else -> LicenseStatus.Active
            },
            if (i.isTrial) LicenseType.Trial else LicenseType.Commercial,
            i.ownerName,
            i.ownerCompany)
}
