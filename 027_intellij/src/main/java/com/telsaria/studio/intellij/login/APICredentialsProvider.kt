/*
 * Declares how to obtain APICredentials, either fresh or from a refresh token.
 */
package com.telsaria.studio.intellij.login

interface APICredentialsProvider {
    fun requestCredentials(): APICredentials

    fun refreshAccessAPIToken(refreshToken: String): APICredentials
}
