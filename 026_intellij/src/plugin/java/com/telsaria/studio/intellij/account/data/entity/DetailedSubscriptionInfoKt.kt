/*
 * Adds a manage-subscription URL that StoreUrlManager builds from the subscription id on every
 * read.
 */
@file:JvmName("DetailedSubscriptionInfoKt")

package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.intellij.account.service.StoreUrlManager

val DetailedSubscriptionInfo.manageSubscriptionUrl: String
    get() = StoreUrlManager.getInstance().getManageSubscriptionUrl(id)
