/*
 * Maps a store profile response into the MarketplaceProfile entity by converting each nested
 * response item.
 */
@file:JvmName("MarketplaceProfileResponseKt")

package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile

/**
 * Throws NullPointerException if customerInfo, subscriptions or availableTrialAddons is null.
 */
fun MarketplaceProfileResponse.toMarketplaceProfile() = MarketplaceProfile(
    customerInfo = customerInfo!!.toCustomerInfo(),
    subscriptions = subscriptions!!.map { it.toLicenseSubscriptionInfo() },
    availableTrialAddons = availableTrialAddons!!.map { it.toTrialAddonInfo() }
)
