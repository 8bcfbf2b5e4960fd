/*
 * Lets callers read or set the current access token and ask for a freshly refreshed one.
 */
package com.telsaria.studio.intellij.account.auth

interface AccessTokenProvider {
    var accessToken: String?
    fun doTokenRefresh(): String
}
