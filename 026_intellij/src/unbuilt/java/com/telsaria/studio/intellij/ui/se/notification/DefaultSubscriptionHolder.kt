/*
 * Holds one constant LicenseInfo. Its Date uses the deprecated constructor, which counts years
 * from 1900 and months from zero.
 */
package com.telsaria.studio.intellij.ui.se.notification

import com.telsaria.studio.backend.sm.LicenseInfo
import java.util.Date

@Suppress("ConstPropertyName", "Deprecation")
val defaultSubscription: LicenseInfo = LicenseInfo(
    "A", "B", "C", "D",
    Date(2020 - 1900, 6, 10, 2, 10), false,
    false, false
)
