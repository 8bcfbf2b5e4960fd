/*
 * Declares a single lookup of light subscription info by subscription ID, with the implementation
 * fetched from IntelliJ's service registry on first access.
 */
package com.telsaria.studio.intellij.account.data.service

import com.telsaria.studio.intellij.account.data.entity.LightSubscriptionInfo
import com.intellij.openapi.components.ServiceManager

interface StoreDataRepository {
    fun getLicenseSubscriptionInfo(sid: String): LightSubscriptionInfo?

    companion object {
        val instance: StoreDataRepository = ServiceManager.getService(StoreDataRepository::class.java)
    }
}
