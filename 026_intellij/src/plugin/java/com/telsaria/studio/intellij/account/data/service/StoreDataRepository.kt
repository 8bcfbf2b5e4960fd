/*
 * Contract for looking up a light subscription summary by sid; getInstance returns the
 * implementation registered with the service container.
 */
package com.telsaria.studio.intellij.account.data.service

import com.telsaria.studio.intellij.account.data.entity.LightSubscriptionInfo
import com.intellij.openapi.components.service

interface StoreDataRepository {

    fun getLicenseSubscriptionInfo(sid: String): LightSubscriptionInfo?

    companion object {
        fun getInstance(): StoreDataRepository
                = service()
    }
}
