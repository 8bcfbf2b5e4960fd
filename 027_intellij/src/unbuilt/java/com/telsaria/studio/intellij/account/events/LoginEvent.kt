/*
 * Login and logout singletons; sealed, so a when over them needs no else.
 */
package com.telsaria.studio.intellij.account.events

sealed class LoginEvent {
    object Login : LoginEvent()
    object Logout : LoginEvent()
}
