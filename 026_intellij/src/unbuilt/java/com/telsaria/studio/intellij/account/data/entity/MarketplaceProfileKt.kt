/*
 * Extends MarketplaceProfile with sid-based subscription lookups; the current-subscription lookup
 * passes StudioManager's current sid into the sid lookup.
 */
@file:JvmName("MarketplaceProfileKt")

package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.intellij.account.service.AccountService

fun MarketplaceProfile.findSubscriptionBySid(sid: String): DetailedSubscriptionInfo? {
    val subscriptionId = AccountService.instance.getSubscriptionIdBySid(sid)
    // A null id from AccountService short-circuits to null, so findSubscriptionById runs only for
    // a found id.
    return subscriptionId?.let { findSubscriptionById(it) }
}

/**
 * Returns null when StudioManager has no current sid.
 */
fun MarketplaceProfile.findCurrentSubscription(): DetailedSubscriptionInfo? =
    StudioManager.getInstance().currentSubscriptionSid?.let { findSubscriptionBySid(it) }
