package com.telsaria.studio.intellij.login

/**
 * Stores credentials per user name and keeps track of the active user's credentials
 */
interface UserCredentialsRoster {
    /**
     * Null when nothing is stored for userName. storeCredentials takes no name, so its key must
     * come from the credentials.
     */
    fun getCredentials(userName: String): UserCredentials?
    fun storeCredentials(credentials: UserCredentials)
    fun removeCredentials(userName: String)

    fun getActiveUserCredentials(): UserCredentials?
    fun setActiveUserCredentials(credentials: UserCredentials)
}
