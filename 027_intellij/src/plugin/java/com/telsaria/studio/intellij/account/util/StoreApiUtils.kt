/*
 * Picks the current user's subscription, trying first the detailed one from the logged-in
 * account's profile and then basic info looked up by the sid that the studio manager holds.
 */
package com.telsaria.studio.intellij.account.util

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.findCurrentSubscription
import com.telsaria.studio.intellij.account.service.AccountService

object StoreApiUtils {
    private val accountService: AccountService
        get() = AccountService.getInstance()

    private val studioManager: StudioManager
        get() = StudioManager.getInstance()

    /**
     * Returns null when there is no detailed subscription and either the manager's subscription
     * info or its sid is null, or the lookup by sid finds nothing.
     */
    @JvmStatic
    fun getCurrentSubscriptionBasicInfo(): BasicSubscriptionInfo? =
            (getCurrentSubscriptionDetailedInfo() ?: studioManager.subscriptionInfo
            ?.sid
            ?.let(accountService::getSubscriptionInfoBySid))

    /**
     * Returns null without reading the profile when the user is not logged in.
     */
    @JvmStatic
    fun getCurrentSubscriptionDetailedInfo(): DetailedSubscriptionInfo? =
            if (accountService.isLoggedIn()) accountService.getMarketplaceProfile()?.findCurrentSubscription() else null
}
