/*
 * Holds the signed-in OAuth state in memory, seeded at construction from the refresh token in the
 * data store service. updateCredentials replaces all four token fields but persists only the
 * refresh token. removeCredentials clears memory and storage, then publishes a Logout event.
 * doTokenRefresh exchanges the refresh token through the store API; if the credentials are
 * rejected, it removes everything before rethrowing.
 */
package com.telsaria.studio.intellij.account.auth.impl

import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.auth.OAuthDataStoreService
import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.telsaria.studio.intellij.account.events.LoginEvent
import com.telsaria.studio.intellij.account.events.LoginEventListener
import com.telsaria.studio.intellij.account.service.StoreApiService
import com.telsaria.studio.intellij.account.service.StoreSettingsService
import com.telsaria.studio.intellij.account.util.BadUserCredentialsException
import com.telsaria.studio.intellij.account.util.NoAccessTokenException
import com.telsaria.studio.intellij.account.util.NoRefreshTokenException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus

class PersistentOAuthCredentialsService : AccountCredentialsService {

    private val messageBus: MessageBus = ApplicationManager.getApplication().messageBus
    private val storeApiService = StoreApiService.getInstance()
    private val oAuthDataStoreService = OAuthDataStoreService.instance
    private val storeSettingsService = StoreSettingsService.getInstance()

    override val clientUser: String = storeSettingsService.apiClient
    override val clientSecret = storeSettingsService.apiSecret.toCharArray()

    /**
     * Volatile so reads outside the synchronized methods see the latest values; this class writes
     * these fields only under the object lock.
     */
    @Volatile
    override var accessToken: String? = null
    @Volatile
    override var refreshToken: String? = null
    @Volatile
    override var scope: Set<String>? = null
    @Volatile
    override var expiresIn: Long? = null

    init {
        loadPersistedCredentials();
    }

    @Synchronized
    override fun updateCredentials(oAuthData: OAuthData) {
        accessToken = oAuthData.accessToken
        refreshToken = oAuthData.refreshToken
        expiresIn = oAuthData.accessTokenExpiryTime
        scope = oAuthData.scopes

        persistCredentials()
    }

    @Synchronized
    override fun removeCredentials() {
        accessToken = null
        refreshToken = null
        scope = null
        expiresIn = null

        clearPersistedCredentials()

        // Sent through syncPublisher while the lock is still held, so listeners run before
        // removeCredentials returns.
        messageBus.syncPublisher(LoginEventListener.CUBA_LOGIN_TOPIC).onLoginEvent(LoginEvent.Logout)
    }

    @Synchronized
    fun clearPersistedCredentials() {
        oAuthDataStoreService.clearStoredOAuthData()
    }

    @Synchronized
    fun persistCredentials() {
        oAuthDataStoreService.saveOAuthData(
                OAuthData(
                        refreshToken = refreshToken
                )
        )
    }

    override fun doTokenRefresh(): String {
        try {
            // With no refresh token, NoRefreshTokenException is thrown before the store API is
            // called; it is not caught below, so stored credentials stay as they are.
            val oAuthData = storeApiService
                    .refreshToken(refreshToken ?: throw NoRefreshTokenException(), clientUser, clientSecret)
                    .toOAuthData()

            updateCredentials(oAuthData)

            // If the response carried no access token, the caller gets NoAccessTokenException,
            // although the new refresh token has already been persisted.
            return accessToken ?: throw NoAccessTokenException()
        } catch (e: BadUserCredentialsException) {
            removeCredentials()

            throw e
        }
    }

    @Synchronized
    private fun loadPersistedCredentials(): Boolean {
        val oAuthData = oAuthDataStoreService.loadOAuthData()

        // Returns false when nothing usable is stored, leaving every token field null.
        if (oAuthData?.refreshToken == null) {
            return false;
        }

        updateCredentials(oAuthData);

        return true;
    }
}
