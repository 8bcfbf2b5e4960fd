/*
 * Authenticates a user by opening the browser on the store login page and waiting for credentials
 * sent back to a local receiver. The receiver's redirect URI and the encoded client secret form
 * the login URL. The credentials are then exchanged for OAuth data, and the receiver is stopped
 * afterwards.
 */
package com.telsaria.studio.intellij.account.auth.impl.authenticator

import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.auth.CubaUserAuthenticator
import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.telsaria.studio.intellij.account.service.StoreApiService
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.intellij.ide.BrowserUtil

/**
 * Create a new authenticator which starts a new browser window to obtain client authorization.
 */
class BrowserCubaUserAuthenticator(
        private val urlManager: StoreUrlManager = StoreUrlManager.getInstance()
) : CubaUserAuthenticator {

    /**
     * Each attempt creates a new receiver, so stop must not run before an attempt has set this
     * property.
     */
    private lateinit var receiver: ServerReceiver // used for http server

    override fun startUserAuthentication(): OAuthData {
        try {
            val credentials = obtainDrupalCredentials()
            return StoreApiService.getInstance().authByDrupalCredentials(credentials).toOAuthData()
        } finally {
            // Shuts the receiver down whether the exchange succeeded or threw.
            stop()
        }
    }

    private fun obtainDrupalCredentials(): DrupalCredentials {
        receiver = ServerReceiver(urlManager = urlManager)
        // The login page needs this URI to know where to send the credentials back.
        val redirectUri = receiver.getRedirectUri()
        BrowserUtil.browse(createLoginPageUrl(redirectUri))
        // Waits here until the receiver hands over the credentials.
        return receiver.waitForCredentials()
    }

    private fun createLoginPageUrl(redirectUrl: String): String {
        return urlManager.getLoginPageUrl(
                redirectUrl,
                AccountCredentialsService.getInstance().getClientSecretEncoded()
        )
    }

    override fun stop() {
        receiver.stop()
    }
}
