/*
 * Declares saving, loading and clearing of persisted OAuth data; getInstance returns the
 * implementation registered as an application service.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.intellij.openapi.components.service

interface OAuthDataStoreService {

    fun saveOAuthData(credentials: OAuthData)
    fun loadOAuthData(): OAuthData?
    fun clearStoredOAuthData()

    companion object {
        fun getInstance(): OAuthDataStoreService = service()
    }
}
