/*
 * Saves, loads and clears stored OAuth data.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.intellij.openapi.components.ServiceManager

interface OAuthDataStoreService {
    fun saveOAuthData(credentials: OAuthData)
    fun loadOAuthData(): OAuthData?
    fun clearStoredOAuthData()

    companion object {
        // Looked up once when the companion is first initialized, then reused by every later
        // access.
        val instance: OAuthDataStoreService = ServiceManager.getService(OAuthDataStoreService::class.java)
    }
}
