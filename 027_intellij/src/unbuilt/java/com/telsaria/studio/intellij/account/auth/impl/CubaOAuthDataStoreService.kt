/*
 * Keeps only the refresh token in the IDE password safe, under one entry named after this class.
 * Saving stores it as a password with no user name, and clearing sets the entry to null.
 */
package com.telsaria.studio.intellij.account.auth.impl

import com.telsaria.studio.intellij.account.auth.OAuthDataStoreService
import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe

class CubaOAuthDataStoreService : OAuthDataStoreService {
    private val passwordSafe: PasswordSafe = PasswordSafe.instance
    private val refreshTokenCredAttr = CredentialAttributes(storageName!!)

    override fun saveOAuthData(credentials: OAuthData) {
        passwordSafe.set(refreshTokenCredAttr, Credentials(null, credentials.refreshToken))
    }

    /**
     * Never returns null: when nothing is stored, callers get OAuthData whose refreshToken is
     * null.
     */
    override fun loadOAuthData(): OAuthData? {
        return OAuthData(
                refreshToken = passwordSafe.getPassword(refreshTokenCredAttr)
        )
    }

    override fun clearStoredOAuthData() {
        passwordSafe.set(refreshTokenCredAttr, null)
    }

    companion object {
        private val storageName = CubaOAuthDataStoreService::class.simpleName
    }
}
