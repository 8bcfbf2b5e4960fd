package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity

data class MarketplaceProfile(
    val customerInfo: CustomerInfo,
    val subscriptions: List<DetailedSubscriptionInfo>,
    val availableTrialAddons: List<TrialAddonInfo>
) : StoreApiResponseEntity() {
    /**
     * Returns null when none match; with duplicate ids, the earliest in list order wins.
     */
    fun findSubscriptionById(subscriptionId: String): DetailedSubscriptionInfo? {
        return subscriptions.firstOrNull { it.id == subscriptionId }
    }
}
