/*
 * Defines the account credential contract on top of AccessTokenProvider, with the implementation
 * obtained as an application service.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.data.entity.OAuthData
import com.intellij.openapi.components.service
import com.intellij.util.Base64
import java.nio.charset.Charset

interface AccountCredentialsService : AccessTokenProvider {
    val clientUser: String
    val clientSecret: CharArray

    var refreshToken: String?
    var expiresIn: Long?

    var scope: Set<String>?

    fun updateCredentials(oAuthData: OAuthData)
    fun removeCredentials()

    /**
     * Login state is judged by the refresh token alone; the access token may still be null.
     */
    fun hasCredentials(): Boolean = refreshToken != null

    fun getClientSecretEncoded(): String {
        // For example, user a and secret b give the Base64 of "a:b", encoded with the platform's
        // default charset.
        return Base64.encode(("$clientUser:${String(clientSecret)}").toByteArray(Charset.defaultCharset()))
    }

    companion object {
        fun getInstance(): AccountCredentialsService = service()
    }
}
