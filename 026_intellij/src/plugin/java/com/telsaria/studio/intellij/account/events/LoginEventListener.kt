/*
 * Listener contract for LoginEvent broadcasts; CUBA_LOGIN_TOPIC is the message-bus topic that
 * publishers and subscribers share.
 */
package com.telsaria.studio.intellij.account.events

import com.intellij.util.messages.Topic

interface LoginEventListener {

    fun onLoginEvent(event: LoginEvent)

    companion object {
        val CUBA_LOGIN_TOPIC: Topic<LoginEventListener> =
                Topic.create("Cuba Login", LoginEventListener::class.java)
    }
}
