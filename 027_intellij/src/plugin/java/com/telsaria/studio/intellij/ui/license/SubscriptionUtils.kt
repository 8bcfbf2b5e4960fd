/*
 * Helpers that read the current subscription and license type from backend singletons.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.licensing.LicenseType
import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.account.util.StoreApiUtils
import com.telsaria.studio.intellij.ui.se.extensions.toSubscriptionInfoBundle

/**
 * Returns null when there is no current subscription. Otherwise it maps the store API's basic info
 * together with the subscription, and maps the subscription alone when that basic info is null.
 */
fun findSubscriptionInfo() : SubscriptionInfoBundle? {
    val cubaSubscriptionInfo = StudioManager.getInstance().getCurrentSubscription()
    return cubaSubscriptionInfo?.let { subscription ->
        val basicInfo = StoreApiUtils.getCurrentSubscriptionBasicInfo()
        basicInfo?.let { it.toSubscriptionInfoBundle(subscription) }
                ?: subscription.toSubscriptionInfoBundle()
    }
}

/**
 * True only for the TRIAL and FREE license types; isFreeEdition exposes this publicly.
 */
private fun isTrialOrFree(): Boolean {
    val licenseType = AppStudioUtils.getInstance().getLicenseType()
    return licenseType == LicenseType.TRIAL || licenseType == LicenseType.FREE
}

fun isFreeEdition() = isTrialOrFree()
