/*
 * Holds a marketplace profile reply with customer info, subscriptions and trial addons, each
 * nullable and null when absent.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class MarketplaceProfileResponse(val customerInfo: CustomerInfoResponse? = null,
                                      val subscriptions: List<LicenseSubscriptionInfoResponse>? = null,
                                      val availableTrialAddons: List<AvailableTrialAddonResponse>? = null)
    : StoreApiResponseEntity()
