/*
 * Converts the store API subscription response into the app's DetailedSubscriptionInfo entity;
 * JvmName fixes the Java-visible class name of this top-level function.
 */
@file:JvmName("LicenseSubscriptionInfoResponseKt")

package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo

/**
 * A null addons list becomes empty, isCompany maps to company, and only nextPayment's date
 * survives; status, duration, startDate, isEditAllowed and price fields are dropped.
 */
fun LicenseSubscriptionInfoResponse.toLicenseSubscriptionInfo(): DetailedSubscriptionInfo = DetailedSubscriptionInfo(
    id = id,
    name = name,
    addons = addons ?: emptyList(),
    isStudioIncluded = isStudioIncluded,
    userCount = userCount,
    nextPaymentDate = nextPayment.date,
    licensedTo = licensedTo,
    licenseEmail = licenseEmail,
    trialSubscription = trialSubscription,
    company = isCompany,
    autoRenewal = autoRenewal
)
