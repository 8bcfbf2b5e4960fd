/*
 * Implements AccountDataRepository by forwarding each call to StoreApiService along with the
 * account credentials service, then converting the raw response into the plugin's entity type.
 * Both collaborators default to their shared instances, so normal use needs no arguments while a
 * caller can inject its own. Nothing is cached here, and every method call goes through
 * StoreApiService again.
 */
package com.telsaria.studio.intellij.account.data.service.impl

import com.telsaria.studio.intellij.account.apiclient.response.toSubscriptionIdData
import com.telsaria.studio.intellij.account.apiclient.response.toMarketplaceProfile
import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.NotifySidUsageResult
import com.telsaria.studio.intellij.account.data.entity.SubscriptionIdData
import com.telsaria.studio.intellij.account.data.service.AccountDataRepository
import com.telsaria.studio.intellij.account.service.StoreApiService
import com.intellij.openapi.diagnostic.Logger

class AccountDataRepositoryImpl @JvmOverloads constructor(
        private val storeApiService: StoreApiService = StoreApiService.instance,
        private val credentialsService: AccountCredentialsService = AccountCredentialsService.instance)
    : AccountDataRepository {

    override fun getMarketplaceProfile(): MarketplaceProfile {
        // Logged under the interface's category, and only when debug level is enabled.
        Logger.getInstance(AccountDataRepository::class.java).debug("Requesting profile...")
        return storeApiService
                .getMarketplaceProfile(credentialsService)
                .toMarketplaceProfile()
    }

    override fun getTrialAddonDownloadLink(marketplaceLink: String): String {
        return storeApiService
                .getTrialAddonSubscription(credentialsService, marketplaceLink)
                .toDownloadLink()
    }

    /**
     * Narrows the interface's nullable return type to non-null.
     */
    override fun sendSidUsageNotification(sid: String): NotifySidUsageResult {
        return storeApiService
                .notifySidUsage(credentialsService, sid)
                .toNotifySidUsageResult()
    }

    override fun getActiveSubscriptionId(sid: String): SubscriptionIdData? {

        return storeApiService.getActiveSubscriptionBySid(credentialsService, sid).toSubscriptionIdData()
    }
}
