/*
 * Authenticates a user and returns a success flag, optional wrapped error text and optional
 * credentials.
 */
package com.telsaria.studio.intellij.login

interface UserAuthenticator {

    fun authUser(): UserAuthenticationResult;

    data class UserAuthenticationResult(
        val isOk: Boolean,
        val errorMessage: AuthErrorMessage? = null,
        val userCredentials: UserCredentials? = null
    )

    class AuthErrorMessage(val value: String)
}
