/*
 * Extends the access token contract with refresh token, expiry, scope and client identity, plus
 * update and removal of credentials. The registered implementation is looked up from the IDE
 * service manager. hasCredentials counts a present refresh token as enough, whatever the access
 * token holds.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.intellij.openapi.components.ServiceManager
import com.intellij.util.Base64
import java.nio.charset.Charset

interface AccountCredentialsService : AccessTokenProvider {
    var refreshToken: String?
    var expiresIn: Long?
    var scope: Set<String>?
    val clientUser: String
    val clientSecret: CharArray

    fun updateCredentials(oAuthData: OAuthData)
    fun removeCredentials()

    fun hasCredentials(): Boolean = this.refreshToken != null

    fun getClientSecretEncoded(): String {
        // Joins user and secret with a colon before Base64: user "app" and secret "s3" encode the
        // text "app:s3", using the platform default charset.
        return Base64.encode("$clientUser:${String(clientSecret)}".toByteArray(Charset.defaultCharset()))
    }

    companion object {
        fun getInstance(): AccountCredentialsService = ServiceManager.getService(AccountCredentialsService::class.java)
    }
}
