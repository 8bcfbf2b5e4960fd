/*
 * Wraps a single non-null subscription identifier string.
 */
package com.telsaria.studio.intellij.account.data.entity

data class SubscriptionIdData(
        val subscriptionId: String
)
