/*
 * Wraps one subscription ID string in a value type with structural equality.
 */
package com.telsaria.studio.intellij.account.data.entity

data class SubscriptionIdData(val subscriptionId: String)
