/*
 * Signs a user in through the system browser and turns the result into OAuth data. Each attempt
 * builds a fresh ServerReceiver, opens the login page for its redirect URI, takes Drupal
 * credentials from the receiver and exchanges them through StoreApiService. stop() acts on the
 * receiver of the latest attempt.
 */
package com.telsaria.studio.intellij.account.auth.impl.authenticator

import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.auth.CubaUserAuthenticator
import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.telsaria.studio.intellij.account.service.StoreApiService
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.intellij.ide.BrowserUtil

class BrowserCubaUserAuthenticator(
        private val urlManager: StoreUrlManager = StoreUrlManager.instance
) : CubaUserAuthenticator {

    /**
     * Set only by obtainDrupalCredentials, so calling stop() before any attempt throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var receiver: ServerReceiver

    override fun startUserAuthentication(): OAuthData {
        val credentials = obtainDrupalCredentials()
        return StoreApiService.instance.authByDrupalCredentials(credentials).toOAuthData()
    }

    private fun obtainDrupalCredentials(): DrupalCredentials {
        receiver = ServerReceiver(urlManager = urlManager)

        // retrieve server url
        // open login page
        val redirectUri = receiver.getRedirectUri()
        // The receiver must exist first, because the redirect URI built into this login page URL
        // comes from it.
        BrowserUtil.browse(createLoginPageUrl(redirectUri))

        // receive and analise data from server

        return receiver.waitForCredentials()
    }

    private fun createLoginPageUrl(redirectUrl: String): String {
        return urlManager.getLoginPageUrl(redirectUrl, AccountCredentialsService.instance.clientSecretEncoded)
    }

    override fun stop() {
        receiver.stop()
    }

}
