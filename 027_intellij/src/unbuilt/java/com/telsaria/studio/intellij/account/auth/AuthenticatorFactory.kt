/*
 * Defines how a browser authenticator is made; getInstance asks the IDE service manager for the
 * registered implementation on every call.
 */
package com.telsaria.studio.intellij.account.auth

import com.telsaria.studio.intellij.account.auth.impl.authenticator.BrowserCubaUserAuthenticator
import com.intellij.openapi.components.ServiceManager

interface AuthenticatorFactory {
    fun createBrowserAuthenticator(): BrowserCubaUserAuthenticator

    companion object {
        fun getInstance(): AuthenticatorFactory = ServiceManager.getService(AuthenticatorFactory::class.java)
    }
}
