/*
 * Holds a nullable subscription id from the response and maps it to SubscriptionIdData.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.SubscriptionIdData

internal data class GetLicenseIdBySidResponse(
        val subscriptionId: String?
) : StoreApiResponseEntity()

internal fun GetLicenseIdBySidResponse.toSubscriptionIdData(): SubscriptionIdData? {
    /**
     * A null id returns null, so no SubscriptionIdData is built.
     */
    return subscriptionId?.let{
        SubscriptionIdData(it)
    }
}
