/*
 * Holds the application-wide license state and drops it to Limited when another machine reports
 * the same license in use. The bus delivers concurrent-usage, subscription-activated and
 * subscription-deactivated events into this service. The concurrent-usage handler logs the report,
 * limits features and asks the user which instance keeps the subscription. Every state change goes
 * through applyNewState, which publishes the new state on the bus and queues usage sends around
 * it.
 */
package com.telsaria.studio.backend.util.license.newImpl

import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.events.SubscriptionStateChangedListener
import com.telsaria.studio.backend.license.ConcurrentLicenseUsage
import com.telsaria.studio.backend.license.ConcurrentLicenseUsageListener
import com.telsaria.studio.backend.sm.DeferredLogger
import com.telsaria.studio.backend.um.StudioUBSender
import com.telsaria.studio.backend.util.license.newImpl.StudioLicenseState.Default
import com.telsaria.studio.backend.util.license.newImpl.StudioLicenseState.Limited
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.intellij.util.messages.MessageBus
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmOverloads

private val secretLogger = Logger.getInstance(
        String(byteArrayOf(76, 105, 99, 101, 110, 115, 101, 67, 111, 110, 102, 108, 105, 99, 116, 115), Charsets.UTF_8)
)

@Service
class StudioLicenseStateManager @JvmOverloads constructor(
        val messageBus: MessageBus = ApplicationManager.getApplication().messageBus
) : ConcurrentLicenseUsageListener, Disposable {

    // Starts at Default, so features stay available until a conflict is reported; the atomic
    // holder lets the getter read without taking the instance lock.
    private val _licenseState = AtomicReference(Default)

    // All three subscriptions are made at construction, so events arrive as soon as the service
    // exists; both activation and deactivation restore Default.
    init {
        messageBus.connect()
                .subscribe(ConcurrentLicenseUsageListener.topic, this)

        messageBus.connect()
                .subscribe(
                        SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC,
                        SubscriptionActivatedListener { applyNewState(Default) }
                )

        messageBus.connect()
                .subscribe(
                        SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC,
                        SubscriptionDeactivatedListener { applyNewState(Default) }
                )
    }

    companion object {
        private val subsLog = DeferredLogger(Logger.getInstance(StudioLicenseStateManager::class.java))

        @JvmStatic
        val instance: StudioLicenseStateManager
            get() = service()

        /**
         * Looks up the service on each call and reads its current state.
         */
        @JvmStatic
        val studioFeaturesAvailable: Boolean
            get() {
                return instance.licenseState.isStudioFeaturesAvailable
            }
    }

    // The setter stores the value first and then publishes synchronously, so subscribers run on
    // the calling thread and already see the new state.
    var licenseState: StudioLicenseState
        get() = _licenseState.get()
        set(value) {
            _licenseState.set(value)
            messageBus.syncPublisher(SubscriptionStateChangedListener.TOPIC)
                    .onSubscriptionStateChanged(value)
        }

    // Shares the instance lock with applyNewState, so two concurrent reports cannot both pass the
    // check below.
    @Synchronized
    override fun onConcurrentLicenseUsage(usage: ConcurrentLicenseUsage) {
        // A logging failure is only warned about, so it never blocks the state handling that
        // follows.
        try {
            logConcurrentUsageEvent(usage)
        } catch (e: Throwable) {
            secretLogger.warn("Could not log concurrent license state.", e)
        }

        val license = usage.license
        // Throws if the reported license has no product, after the log entry was already written.
        val licenseState = license.product!!

        // Acts only when both this instance and the reported license are not Limited; for example
        // a second report while already Limited does nothing, so one dialog appears per conflict.
        if (this.licenseState != Limited && licenseState != Limited) {
            applyNewState(Limited)

            // The method returns before the user answers, so the state stays Limited while the
            // dialog waits for a non-modal moment on the UI thread.
            invokeLater(ModalityState.NON_MODAL) {
                val result = Messages.showYesNoDialog("""
                |Studio Premium license key is being used 
                |by ${usage.license.licensee} @ ${usage.user} (${usage.user2})
                |
                |Premium subscription is per-seat and cannot be used concurrently.
                |Please choose what Studio instance should use the subscription.
            """.trimMargin(),
                        "CUBA Studio Premium Features Deactivation",
                        "This Instance",
                        "Other Instance",
                        Messages.getWarningIcon())

                // Choosing "This Instance" restores Default; "Other Instance" or closing the
                // dialog leaves Limited in place.
                if (result == Messages.YES) {
                    applyNewState(Default)
                }
            }

            return
        }
    }

    // Labels are built from UTF-8 byte arrays; the product name is read with safe calls and prints
    // as "null" when absent.
    private fun logConcurrentUsageEvent(usage: ConcurrentLicenseUsage) {
        val title = String(
                byteArrayOf(76, 105, 99, 101, 110, 115, 101, 32, 99, 111, 110, 102, 108, 105, 99, 116, 32, 119, 105, 116, 104, 32, 109, 97, 99, 104, 105, 110, 101),
                Charsets.UTF_8
        )
        val addrLabel = String(byteArrayOf(104, 111, 115, 116), Charsets.UTF_8)
        val addr = usage.user2
        val usernameLabel = String(byteArrayOf(110, 97, 109, 101), Charsets.UTF_8)
        val username = usage.user
        val statusLabel = String(byteArrayOf(83, 116, 97, 116, 101), Charsets.UTF_8)
        val statusValue = usage.license?.product?.name
        val logMessage = """
        |$title:
        |   $addrLabel: $addr,
        |   $usernameLabel: $username
        |   $statusLabel: $statusValue
        """.trimMargin()

        secretLogger.info(logMessage)
    }

    override fun dispose() {
    }

    // Queues a usage send before and after the change; both run on pooled threads, so they may
    // start after the state has already switched.
    @Synchronized
    private fun applyNewState(newState: StudioLicenseState) {
        broadcastLicenseInfo()
        subsLog { debug("Switching to '${newState.name}' state.") }
        this.licenseState = newState
        broadcastLicenseInfo()
    }

    private fun broadcastLicenseInfo() {
        ApplicationManager.getApplication().executeOnPooledThread {
            StudioUBSender.getInstance().send(force = false)
        }
    }
}
