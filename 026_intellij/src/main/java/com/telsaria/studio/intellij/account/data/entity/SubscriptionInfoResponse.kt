/*
 * Holds one subscription record as immutable values with no logic of its own. The duration,
 * startDate and nextPayment fields use the types Duration, Date and NextPayment, and addons is
 * untyped.
 */
package com.telsaria.studio.intellij.account.data.entity

/**
 * As a data class, its equality, hashing and copy cover all fourteen constructor properties.
 */
data class SubscriptionInfoResponse(
    val id:                 String,
    val name:               String,
    val addons:             List<Any>,
    val duration:           Duration,
    val userCount:          Long,
    val startDate:          Date,
    val nextPayment:        NextPayment,
    val autoRenewal:        Boolean,
    val licensedTo:         String,
    val licenseEmail:       String,
    val status:             String,
    val trialSubscription:  Boolean,
    val isEditAllowed:      Boolean,
    val isCompany:          Boolean,
)
