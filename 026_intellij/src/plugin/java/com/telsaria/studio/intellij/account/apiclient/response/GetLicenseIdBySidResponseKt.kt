/*
 * Maps GetLicenseIdBySidResponse to SubscriptionIdData, and returns null when subscriptionId is
 * null.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.SubscriptionIdData

@Suppress("UNUSED")
fun GetLicenseIdBySidResponse.toSubscriptionIdData() =
        subscriptionId?.let { SubscriptionIdData(it) }
