/*
 * Declares four account lookups: the marketplace profile, a trial add-on download link, a
 * subscription-ID usage notification and the active subscription ID. The registered implementation
 * is exposed through a shared instance.
 */
package com.telsaria.studio.intellij.account.data.service

import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.NotifySidUsageResult
import com.telsaria.studio.intellij.account.data.entity.SubscriptionIdData
import com.intellij.openapi.components.ServiceManager

interface AccountDataRepository {
    fun getMarketplaceProfile(): MarketplaceProfile
    fun getTrialAddonDownloadLink(marketplaceLink: String): String
    fun sendSidUsageNotification(sid: String): NotifySidUsageResult?
    fun getActiveSubscriptionId(sid: String): SubscriptionIdData?

    companion object {
        // Resolved from IntelliJ's service registry once, when the companion object is first
        // accessed, then reused.
        val instance: AccountDataRepository = ServiceManager.getService(AccountDataRepository::class.java)
    }
}
