/*
 * Holds the account's OAuth tokens in memory and mirrors the refresh token to
 * OAuthDataStoreService, so a login survives an IDE restart. On construction it reloads any stored
 * refresh token. doTokenRefresh sends that token, together with the client credentials, to
 * StoreApiService. It then passes the response to updateCredentials, which sets the fields and
 * persists the result. A BadUserCredentialsException instead clears everything and broadcasts a
 * Logout event on the application message bus. Writes go through synchronized methods, while
 * readers rely on the volatile fields.
 */
package com.telsaria.studio.intellij.account.auth.impl

import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.auth.OAuthDataStoreService
import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.telsaria.studio.intellij.account.events.LoginEvent.Logout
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

    // read when asked: the store's client credentials are not held (StoreSettingsService refuses them)
    override val clientUser: String get() = storeSettingsService.getApiClient()
    /**
     * Builds a new array on every read, so a caller can wipe it without touching the stored
     * settings.
     */
    override val clientSecret: CharArray get() = storeSettingsService.getApiSecret().toCharArray()

    @Volatile
    override var accessToken: String? = null

    @Volatile
    override var refreshToken: String? = null

    @Volatile
    override var scope: Set<String>? = null

    @Volatile
    override var expiresIn: Long? = null

    init {
        // Must stay below the property initializers, because loading uses oAuthDataStoreService,
        // and Kotlin runs initializers and init blocks in declaration order.
        loadPersistedCredentials()
    }

    @Synchronized
    override fun updateCredentials(oAuthData: OAuthData) {
        with(oAuthData) {
            this@PersistentOAuthCredentialsService.accessToken = this.accessToken
            this@PersistentOAuthCredentialsService.refreshToken = this.refreshToken
            // expiresIn takes OAuthData's accessTokenExpiryTime unchanged.
            expiresIn = this.accessTokenExpiryTime
            scope = this.scopes
            // Only the refresh token is stored; the access token, scope and expiry live in memory
            // and are null again after a restart until the next refresh.
            persistCredentials()
        }
    }

    @Synchronized
    override fun removeCredentials() {
        accessToken = null
        refreshToken = null
        scope = null
        expiresIn = null
        clearPersistedCredentials()
        // syncPublisher calls listeners on this thread before returning, so they run while this
        // object's lock is still held.
        messageBus.syncPublisher(LoginEventListener.CUBA_LOGIN_TOPIC).onLoginEvent(Logout)
    }

    @Synchronized
    fun clearPersistedCredentials(): Unit = oAuthDataStoreService.clearStoredOAuthData()

    @Synchronized
    fun persistCredentials() = oAuthDataStoreService.saveOAuthData(OAuthData(refreshToken = refreshToken))

    override fun doTokenRefresh(): String {
        try {
            // A missing refresh token throws NoRefreshTokenException before any request is made.
            storeApiService.refreshToken(
                    refreshToken ?: throw NoRefreshTokenException(),
                    clientUser,
                    clientSecret
            )
                    .toOAuthData()
                    .let { updateCredentials(it) }

            // A response without an access token ends in NoAccessTokenException rather than a null
            // return.
            return accessToken ?: throw NoAccessTokenException()
        } catch (e: BadUserCredentialsException) {
            // Propagate logout.
            removeCredentials()
            // Rethrown after logout, so the caller still sees the failure.
            throw e
        }
    }

    @Synchronized
    private fun loadPersistedCredentials(): Boolean {
        val persistedCredentials = oAuthDataStoreService.loadOAuthData()
        // With nothing stored, all fields stay null; otherwise updateCredentials also writes the
        // same refresh token back to storage.
        if (persistedCredentials?.refreshToken == null) {
            return false
        }

        updateCredentials(persistedCredentials)
        return true
    }
}
