/*
 * Converts a MarketplaceProfileResponse into a MarketplaceProfile part by part; all three fields
 * must be non-null, since each !! throws otherwise.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile

fun MarketplaceProfileResponse.toMarketplaceProfile() = MarketplaceProfile(
        customerInfo = customerInfo!!.toCustomerInfo(),
        subscriptions = subscriptions!!.map { it.toLicenseSubscriptionInfo() },
        availableTrialAddons = availableTrialAddons!!.map { it.toTrialAddonInfo() }
)
