/*
 * Top-level StudioLicenseInfo value built from fixed strings, a fixed Date and three false flags.
 */
package com.telsaria.studio.intellij.ui.se.notification

import com.telsaria.studio.backend.sm.StudioLicenseInfo
import java.util.Date

val stubSubscription = StudioLicenseInfo(
    "A",
    "B",
    "C",
    "D",
    Date(120, 6, 10, 2, 10),
    false,
    false,
    false
)
