package com.telsaria.studio.intellij.account.service

import com.intellij.openapi.components.ServiceManager

/**
 * Where the store and its marketplace are: the store's host (its login, profile and purchase pages)
 * and the marketplace's host, which StoreUrlManagerImpl builds its addresses from.
 */
class StoreSettingsService {

    val host: String = "https://www.store.example"

    fun getMarketplaceHost(): String = "$host/platform"

    companion object {
        @JvmStatic
        fun getInstance(): StoreSettingsService = ServiceManager.getService(StoreSettingsService::class.java)
    }
}
