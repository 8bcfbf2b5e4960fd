/*
 * Store API response entity pairing subscription info with a license list and a success flag, each
 * nullable.
 */
package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity

data class StoreLicenseSubscriptionInfo(
        val info: SubscriptionInfoResponse?,
        val licenses: List<LicenseResponse>?,
        val success: Boolean?
) : StoreApiResponseEntity()
