/*
 * Creates a new browser-based authenticator on each call, serving as the AuthenticatorFactory
 * implementation.
 */
package com.telsaria.studio.intellij.account.auth.impl

import com.telsaria.studio.intellij.account.auth.AuthenticatorFactory
import com.telsaria.studio.intellij.account.auth.impl.authenticator.BrowserCubaUserAuthenticator

class AuthenticatorFactoryImpl : AuthenticatorFactory {

    override fun createBrowserAuthenticator(): BrowserCubaUserAuthenticator {
        return BrowserCubaUserAuthenticator()
    }
}
