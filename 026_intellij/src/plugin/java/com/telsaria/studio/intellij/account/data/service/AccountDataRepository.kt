/*
 * Application-level service that sends StoreApiService calls for the signed-in account and turns
 * raw responses into plugin entities. Every store call here receives the shared
 * AccountCredentialsService. isLoggedIn only checks that stored credentials exist and never
 * contacts the store.
 */
package com.telsaria.studio.intellij.account.data.service

import com.telsaria.studio.intellij.account.apiclient.response.toMarketplaceProfile
import com.telsaria.studio.intellij.account.apiclient.response.toSubscriptionIdData
import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.NotifySidUsageResult
import com.telsaria.studio.intellij.account.data.entity.StoreLicenseSubscriptionInfo
import com.telsaria.studio.intellij.account.service.StoreApiService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

@Service
class AccountDataRepository @JvmOverloads constructor(private val storeApiService: StoreApiService = StoreApiService.getInstance(),
                            private val credentialsService: AccountCredentialsService = AccountCredentialsService.getInstance()) {

    fun isLoggedIn(): Boolean
        = credentialsService.hasCredentials()

    fun getMarketplaceProfile(): MarketplaceProfile {
        Logger.getInstance(AccountDataRepository::class.java).debug("Requesting profile...")

        return storeApiService.getMarketplaceProfile(credentialsService).toMarketplaceProfile()
    }

    fun getTrialAddonDownloadLink(marketplaceLink: String): String = storeApiService
            .getTrialAddonSubscription(credentialsService, marketplaceLink).toDownloadLink()

    fun sendSidUsageNotification(sid: String): NotifySidUsageResult = storeApiService
            .notifySidUsage(credentialsService, sid).toNotifySidUsageResult()

    /**
     * Unlike the other calls, the store result is returned unconverted, null included.
     */
    fun getLicenseSubscription(subscriptionId: String): StoreLicenseSubscriptionInfo?
            = storeApiService.getLicenseSubscription(credentialsService, subscriptionId)

    /**
     * Returns null when the converted response is null; otherwise returns its subscriptionId
     * field, which may itself be null.
     */
    fun getActiveSubscriptionId(sid: String): String? {
        val subscriptionId = storeApiService.getActiveSubscriptionBySid(
                credentialsService,
                sid).toSubscriptionIdData()

        return subscriptionId?.subscriptionId
    }

    companion object {
        fun getInstance(): AccountDataRepository
                = service()
    }
}
