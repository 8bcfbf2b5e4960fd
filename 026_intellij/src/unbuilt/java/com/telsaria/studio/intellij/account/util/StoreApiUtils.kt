/*
 * Reads the current subscription from the logged-in account's marketplace profile on a background
 * thread, returning null when logged out.
 */
package com.telsaria.studio.intellij.account.util

import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.findCurrentSubscription
import com.telsaria.studio.intellij.account.service.AccountService
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

/**
 * Fetched afresh on every access.
 */
private val accountService: AccountService get() = AccountService.getInstance()

/**
 * CAN be run in a background thread
 * MUST NOT be run on EventDispatch
 */
@RequiresBackgroundThread
fun requestLicenseSubscriptionStoreData(): DetailedSubscriptionInfo? {
    if (accountService.isLoggedIn) {
        // Null when no marketplace profile is loaded; otherwise whatever findCurrentSubscription
        // picks.
        return accountService.marketplaceProfile?.findCurrentSubscription()
    }
    return null
}
