/*
 * Success flag with optional error text; SUCCESS holds a shared ok result.
 */
package com.telsaria.studio.intellij.login

data class LoginResult(
    val isOk: Boolean,
    val errorMessage: String? = null
) {
    companion object {
        val SUCCESS = LoginResult(true)
    }
}
