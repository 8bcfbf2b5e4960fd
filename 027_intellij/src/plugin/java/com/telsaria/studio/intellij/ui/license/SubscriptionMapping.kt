/*
 * Converts account subscription data into the bundle the dialog displays, combining backend fields
 * with the account object's own name and item list.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.telsaria.studio.intellij.ui.se.extensions.toLocalDate

fun BasicSubscriptionInfo.toSubscriptionInfoBundle(subscriptionInfo: SubscriptionInfo): SubscriptionInfoBundle {
    var email: String? = null
    var overviewSubscriptionLink: String? = null
    // Only the detailed variant carries an email and an id for the overview link; for a basic one
    // both stay null.
    if (this is DetailedSubscriptionInfo) {
        email = licenseEmail
        overviewSubscriptionLink = StoreUrlManager.getInstance().getOverviewSubscriptionUrl(id)
    }
    return SubscriptionInfoBundle(
            ownerName = subscriptionInfo.ownerName,
            ownerCompany = subscriptionInfo.ownerCompany,
            expiryDate = subscriptionInfo.endDate.toLocalDate(),
            licenseKey = subscriptionInfo.sid,
            isExpired = subscriptionInfo.isExpired,
            isBanned = subscriptionInfo.isTrial,
            isTrial = subscriptionInfo.isTrial,
            email = email,
            licenseName = name,
            items = subscriptionItems(),
            overviewSubscriptionLink = overviewSubscriptionLink)}


fun BasicSubscriptionInfo.subscriptionItems(): List<SubscriptionState> {
    val addonList = addons.map { MessageState(
            name = it)
    }
    // Addons keep their order, and IdleState, when included, goes last: addons ["A", "B"] with
    // studio included give [MessageState(A), MessageState(B), IdleState], while no addons and no
    // studio give an empty list.
    return if (isStudioIncluded)
        addonList + IdleState
    else addonList
}
