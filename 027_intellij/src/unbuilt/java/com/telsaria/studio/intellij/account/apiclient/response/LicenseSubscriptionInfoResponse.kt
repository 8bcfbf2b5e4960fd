/*
 * Holds one license subscription as returned by the store API, a subclass of
 * StoreApiResponseEntity, with nested types for the subscription length and the next payment with
 * its currency.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import java.time.LocalDate

/**
 * Only addons may be null; every other field, dates included, must be present for construction to
 * succeed.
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
) : StoreApiResponseEntity() {
    data class Currency(
        val code: String,
        val sign: String
    )

    data class Duration(
        val duration: Int,
        val durationUnit: String
    )

    /**
     * Price is a plain Double beside a separate currency and VAT policy string.
     */
    data class NextPayment(
        val currency: Currency,
        val date: LocalDate,
        val price: Double,
        val vatPolicy: String
    )
}
