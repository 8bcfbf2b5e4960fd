/*
 * Holds each addon's remaining trial days and the current subscription, and groups addons by how
 * close they are to expiry.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.intellij.util.containers.nullize

data class TrialsCheckResult(val addonsDaysLeft : Map<AddonInfo, Int>, val currentSubscription: DetailedSubscriptionInfo?) {

    /**
     * nullize turns an empty list into null, so callers get null when nothing has expired.
     */
    fun getExpiredAddons() =
            addonsDaysLeft.filter { it.value == 0 }.keys.toList().nullize()

    /**
     * Only values one to three count; for example, four days or a negative count lands in neither
     * list.
     */
    fun getExpiredSoonAddons() =
            addonsDaysLeft.filter { it.value in 1..3 }.keys.toList().nullize()
}
