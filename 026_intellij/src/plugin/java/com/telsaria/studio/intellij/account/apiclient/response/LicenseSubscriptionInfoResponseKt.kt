/*
 * Converts a LicenseSubscriptionInfoResponse into a DetailedSubscriptionInfo, copying a subset of
 * its fields and renaming some of them.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo

/**
 * endDate is taken from nextPayment.date, trial from trialSubscription and isAutoRenewal from
 * autoRenewal. The duration, startDate, status and isEditAllowed fields are dropped.
 */
fun LicenseSubscriptionInfoResponse.toLicenseSubscriptionInfo() =
        DetailedSubscriptionInfo(
                id = id,
                name = name,
                addons = addons ?: emptyList(),
                isStudioIncluded = isStudioIncluded,
                userCount = userCount,
                endDate = nextPayment.date,
                licensedTo = licensedTo,
                licenseEmail = licenseEmail,
                trial = trialSubscription,
                isCompany = isCompany,
                isAutoRenewal = autoRenewal
        )
