/*
 * Keeps only the refresh token in the IDE's PasswordSafe, under one credential entry named after
 * this class. Saving writes the token as the password with no user name. Loading wraps whatever is
 * found in a new OAuthData. Clearing sets the entry to null.
 */
package com.telsaria.studio.intellij.account.auth.impl

import com.telsaria.studio.intellij.account.auth.OAuthDataStoreService
import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe

class CubaOAuthDataStoreService : OAuthDataStoreService {
    companion object {
        private val storageName = CubaOAuthDataStoreService::class.simpleName
    }

    private val passwordSafe = PasswordSafe.instance

    private val refreshTokenCredAttr = CredentialAttributes(storageName!!)

    override fun saveOAuthData(credentials: OAuthData) {
        // Any other OAuthData fields are dropped here; only refreshToken reaches the password
        // store.
        passwordSafe.set(refreshTokenCredAttr, Credentials(null, credentials.refreshToken))
    }

    override fun loadOAuthData(): OAuthData? {
        val refreshToken = passwordSafe.getPassword(refreshTokenCredAttr)
        // Never returns null: when no entry exists, the result is an OAuthData whose refreshToken
        // is null.
        return OAuthData(refreshToken = refreshToken)
    }

    override fun clearStoredOAuthData() {
        passwordSafe.set(refreshTokenCredAttr, null)
    }
}
