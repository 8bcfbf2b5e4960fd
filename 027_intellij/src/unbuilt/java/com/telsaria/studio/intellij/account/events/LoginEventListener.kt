/*
 * A message-bus topic and callback through which subscribers receive LoginEvent login and logout
 * notices.
 */
package com.telsaria.studio.intellij.account.events

import com.intellij.util.messages.Topic

interface LoginEventListener {
    fun onLoginEvent(event: LoginEvent)

    companion object {
        val CUBA_LOGIN_TOPIC = Topic.create<LoginEventListener>("Cuba Login", LoginEventListener::class.java)
    }
}
