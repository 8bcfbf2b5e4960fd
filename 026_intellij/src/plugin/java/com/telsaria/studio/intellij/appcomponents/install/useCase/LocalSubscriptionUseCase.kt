/*
 * Reads the current subscription id and subscription info from the shared StudioManager instance,
 * either of which may be null.
 */
package com.telsaria.studio.intellij.appcomponents.install.useCase

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.sm.SubscriptionInfo

fun getCurrentSid(): String? {
    return StudioManager.getInstance().currentSubscriptionSid
}

fun getCurrentSubscriptionInfo(): SubscriptionInfo? {
    return StudioManager.getInstance().subscriptionInfo
}
