/*
 * Holds the profile payload; every field defaults to null, but toMarketplaceProfile throws unless
 * all three are set.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class MarketplaceProfileResponse(
    val customerInfo: CustomerInfoResponse? = null,
    val subscriptions: List<LicenseSubscriptionInfoResponse>? = null,
    val availableTrialAddons: List<AvailableTrialAddonResponse>? = null
) : StoreApiResponseEntity()
