/*
 * Holds a license subscription info response as read-only values on a StoreApiResponseEntity
 * subclass. Nested Duration, NextPayment and Currency types group the subscription length, the
 * upcoming payment, and that payment's currency code and sign.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import java.time.LocalDate

/**
 * addons is the only nullable property. toLicenseSubscriptionInfo turns a null value into an empty
 * list.
 */
data class LicenseSubscriptionInfoResponse(
        val addons: List<String>?,
        val isStudioIncluded: Boolean,
        val autoRenewal: Boolean,
        val duration: Duration,
        val id: String,
        val isCompany: Boolean,
        val isEditAllowed: Boolean,
        val licenseEmail: String,
        val licensedTo: String,
        val name: String,
        val nextPayment: NextPayment,
        val startDate: LocalDate,
        val status: String,
        val trialSubscription: Boolean,
        val userCount: Int
): StoreApiResponseEntity() {
    data class Duration(
            val duration: Int,
            val durationUnit: String
    )

    /**
     * When mapped, date becomes the endDate of DetailedSubscriptionInfo. Price, currency and
     * vatPolicy are not carried over.
     */
    data class NextPayment(
            val currency: Currency,
            val date: LocalDate,
            val price: Double,
            val vatPolicy: String
    )

    data class Currency(
            val code: String,
            val sign: String
    )
}
