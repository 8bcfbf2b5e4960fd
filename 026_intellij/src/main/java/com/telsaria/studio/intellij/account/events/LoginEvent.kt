/*
 * Two singleton events, Login and Logout, form a closed set of login-state signals.
 */
package com.telsaria.studio.intellij.account.events

sealed class LoginEvent {

    object Login : LoginEvent()

    object Logout : LoginEvent()
}
