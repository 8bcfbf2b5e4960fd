/*
 * Carries one light license subscription from the store API; error fields are inherited from
 * StoreApiResponseEntity.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class LightLicenseSubscriptionInfoResponse(
       val name: String,
       val addons: List<String>,
       val isStudioIncluded: Boolean,
       val endDate: Long,
       val isCompany: Boolean,
       val isAutoRenewal: Boolean
): StoreApiResponseEntity()
