/*
 * Maps a backend SubscriptionInfo to a SubscriptionInfoBundle by constructor position, turning the
 * end date into a calendar day in the default zone.
 */
package com.telsaria.studio.intellij.ui.se.extensions

import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.telsaria.studio.intellij.ui.license.SubscriptionInfoBundle

fun SubscriptionInfo.toSubscriptionInfoBundle() = SubscriptionInfoBundle(
        ownerName,
        ownerCompany,
        endDate.toLocalDate(),
        sid,
        isExpired,
        isBanned,
        isTrial)
