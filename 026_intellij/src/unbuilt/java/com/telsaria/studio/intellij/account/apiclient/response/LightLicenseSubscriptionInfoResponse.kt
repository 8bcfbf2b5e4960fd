package com.telsaria.studio.intellij.account.apiclient.response

/**
 * Response contains a lighter info on [LicenseSubscriptionInfo]
 */
data class LightLicenseSubscriptionInfoResponse(
    val name: String,
    val addons: List<String>,
    val isStudioIncluded: Boolean,
    val endDate: Long,
    val isCompany: Boolean,
    val isAutoRenewal: Boolean
) : StoreApiResponseEntity()
