/*
 * Declares how to obtain UserCredentials, either fresh or from a refresh token.
 */
package com.telsaria.studio.intellij.login

interface UserCredentialsProvider {
    fun requestCredentials(): UserCredentials

    fun refreshAccessAPIToken(refreshToken: String): UserCredentials
}
