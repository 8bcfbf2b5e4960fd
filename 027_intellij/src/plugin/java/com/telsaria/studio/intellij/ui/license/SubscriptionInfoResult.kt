/*
 * Mutable holder that the loading task fills field by field and then hands to its callback.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo

data class Result(
        var subscriptionInfoBundle: SubscriptionInfoBundle? = null,
        var availableTrialAddons: List<TrialAddonInfo>? = null,
        var trialStudioAllowed: Boolean = false
)
