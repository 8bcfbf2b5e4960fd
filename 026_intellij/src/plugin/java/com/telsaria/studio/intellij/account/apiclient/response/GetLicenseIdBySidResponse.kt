/*
 * Carries a single nullable subscriptionId as a StoreApiResponseEntity subclass.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class GetLicenseIdBySidResponse(
        val subscriptionId: String?
): StoreApiResponseEntity()
