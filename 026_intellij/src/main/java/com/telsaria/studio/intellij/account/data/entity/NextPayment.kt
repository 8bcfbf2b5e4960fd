/*
 * Immutable record of one upcoming charge: its date, amount, currency and VAT policy.
 */
package com.telsaria.studio.intellij.account.data.entity

data class NextPayment(
        val date: Date,
        val price: Double,
        val currency: Currency,
        val vatPolicy: String
)
