/*
 * Reports the current subscription's sid to the account service whenever the subscription state
 * changes, and passes itself to a LoginEventHandler on the login topic. Both subscriptions are
 * made in the constructor on the application message bus, so they are active as soon as an
 * instance exists.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.backend.license.SubscriptionListener
import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.intellij.account.events.LoginEventListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBus

class SidUsageNotifier {

    private val messageBus: MessageBus = ApplicationManager.getApplication().messageBus
    private val accountService = AccountService.getInstance()
    private val studioManager: StudioManager = StudioManager.getInstance()

    init {
        // Each connect() opens its own connection, so the subscription listener and the login
        // handler are registered independently.
        messageBus.connect().subscribe(SubscriptionListener.TOPIC, object : SubscriptionListener {
            override fun onSubscriptionStateChanged() {
                sendNotification()
            }
        })

        messageBus.connect()
            .subscribe(
                LoginEventListener.CUBA_LOGIN_TOPIC,
                LoginEventHandler(this)
            )
    }

    internal fun sendNotification() {
        // The login check runs on the calling thread; the sid lookup and report go to the
        // application's pooled executor, so the caller does not wait on them.
        if (accountService.isLoggedIn()) {
            // AppExecutorUtil's pool for Application.executeOnPooledThread, which kotlin-compiler's Application lacks
            AppExecutorUtil.getAppExecutorService().execute {
                val sid = studioManager.getCurrentSubscriptionSid()
                // Without a sid there is nothing to report, so the call is skipped.
                if (sid != null) {
                    accountService.notifySidUsage(sid)
                }
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(SidUsageNotifier::class.java)
    }
}
