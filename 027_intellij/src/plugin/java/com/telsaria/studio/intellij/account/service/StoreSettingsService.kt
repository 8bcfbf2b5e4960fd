package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.util.StoreAuthenticationException
import com.intellij.openapi.components.ServiceManager

/**
 * Where the store and its marketplace are: the store's host (its login, profile and purchase pages)
 * and the marketplace's host, which StoreUrlManagerImpl builds its addresses from.
 */
class StoreSettingsService {

    val host: String = "https://www.store.example"

    fun getMarketplaceHost(): String = "$host/platform"

    /**
     * The store's OAuth client id and secret, which the sign-in and token refresh send: no file holds
     * them and none is made, so asking for them refuses.
     */
    fun getApiClient(): String = throw StoreAuthenticationException("The store's OAuth client credentials are not held")

    fun getApiSecret(): String = throw StoreAuthenticationException("The store's OAuth client credentials are not held")

    companion object {
        @JvmStatic
        fun getInstance(): StoreSettingsService = ServiceManager.getService(StoreSettingsService::class.java)
    }
}
