/*
 * Starts a user authentication that yields OAuthData, and stops it.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.data.entity.OAuthData

interface CubaUserAuthenticator {
    fun startUserAuthentication(): OAuthData
    fun stop()
}
