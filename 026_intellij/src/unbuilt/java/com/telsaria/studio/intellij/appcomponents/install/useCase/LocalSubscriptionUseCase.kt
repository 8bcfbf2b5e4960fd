package com.telsaria.studio.intellij.appcomponents.install.useCase

import com.telsaria.studio.backend.sm.StudioLicenseInfo
import com.telsaria.studio.backend.sm.StudioManager

/**
 * Both getters are nullable, so callers must handle a missing sid or subscription.
 */
fun getCurrentSid(): String? {
    return StudioManager.getInstance().sid
}

fun getCurrentSubscriptionInfo(): StudioLicenseInfo? {
    return StudioManager.getInstance().subscriptionInfo
}
