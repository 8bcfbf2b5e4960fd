/*
 * Declares a factory for browser-based user authenticators; getInstance returns the implementation
 * registered as an application service.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.auth.impl.authenticator.BrowserCubaUserAuthenticator
import com.intellij.openapi.components.service

interface AuthenticatorFactory {
    fun createBrowserAuthenticator(): BrowserCubaUserAuthenticator

    companion object {
        fun getInstance(): AuthenticatorFactory = service()
    }
}
