/*
 * Holds the days left for each installed trial add-on together with the current subscription, and
 * splits the add-ons into expired ones (0 days) and ones expiring soon (1 to 3 days).
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.intellij.util.containers.nullize

data class TrialsCheckResult(
    val addonsDaysLeft: Map<AddonInfo, Int>,
    val currentSubscription: DetailedSubscriptionInfo?
) {
    fun getExpiredAddons() =
        with(addonsDaysLeft) {
            filterValues { daysLeft -> daysLeft == 0 }
        }.run {
            // nullize returns null instead of an empty list, so callers test for null when nothing
            // matches. A negative count falls into neither group.
            keys.toList().nullize()
        }

    fun getExpiredSoonAddons() =
        with(addonsDaysLeft) {
            filterValues { daysLeft -> daysLeft in 1..3 }
        }.run {
            keys.toList().nullize()
        }
}
