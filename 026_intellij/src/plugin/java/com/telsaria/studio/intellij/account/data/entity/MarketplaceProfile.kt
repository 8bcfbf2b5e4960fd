/*
 * Holds a marketplace profile and finds subscriptions in it. The current subscription takes
 * StudioManager's current sid, AccountService maps that sid to an id, and the id is matched in
 * this profile. If any step gives null, the result is null.
 */
package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

data class MarketplaceProfile(
    val customerInfo: CustomerInfo,
    val subscriptions: List<DetailedSubscriptionInfo>,
    val availableTrialAddons: List<TrialAddonInfo>
) : StoreApiResponseEntity() {
    fun findSubscriptionById(subscriptionId: String): DetailedSubscriptionInfo? {
        // If ids repeat, the first match wins. Null when no subscription matches.
        return subscriptions.firstOrNull { it.id == subscriptionId }
    }

    /**
     * The trial offered for the add-on (matched by name), or null.
     */
    fun findTrialAddonInfo(descriptor: AppComponentDescriptor): TrialAddonInfo? {
        return availableTrialAddons.firstOrNull { it.match(descriptor) }
    }
}

@RequiresBackgroundThread
fun MarketplaceProfile.findSubscriptionBySid(sid: String): DetailedSubscriptionInfo? {
    // Null when AccountService has no id for the sid, or when that id is missing from this
    // profile.
    return AccountService.getInstance().getSubscriptionIdBySid(sid)?.let { subscriptionId ->
        findSubscriptionById(subscriptionId)
    }
}

@RequiresBackgroundThread
fun MarketplaceProfile.findCurrentSubscription(): DetailedSubscriptionInfo? {
    return StudioManager.getInstance().currentSubscriptionSid?.let { sid ->
        findSubscriptionBySid(sid)
    }
}
