package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.events.LoginEvent
import com.telsaria.studio.intellij.account.events.LoginEventListener

/**
 * Sends the SID usage of the notifier on each login event.
 */
class LoginEventHandler(private val notifier: SidUsageNotifier) : LoginEventListener {

    override fun onLoginEvent(event: LoginEvent) {
        notifier.sendNotification()
    }
}
