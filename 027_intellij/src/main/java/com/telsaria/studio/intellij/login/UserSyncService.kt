/*
 * Declares login state, a login action returning LoginResult, user info lookup and API credentials
 * access.
 */
package com.telsaria.studio.intellij.login

interface UserSyncService {
    fun isLoggedIn(): Boolean

    fun getAPICredentialsProvider(): APICredentialsProvider

    fun login(): LoginResult

    fun getUserInfo(): TelsariaUserInfo?
}
