/*
 * Application service that tracks whether studio features are enabled and reacts when the same
 * license is reported in use on another machine. The state lives in an AtomicReference, and every
 * write through licenseState publishes it on SubscriptionStateChangedListener.TOPIC. On
 * construction it subscribes to concurrent-license events and to subscription activation and
 * deactivation, all routed through the synchronized applyNewState. A concurrent-usage event drops
 * the state to Limited, then a non-modal dialog on the UI thread lets the user reclaim the license
 * for this instance.
 */
package com.telsaria.studio.backend.util.license.newImpl

import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.events.SubscriptionStateChangedListener
import com.telsaria.studio.backend.trial.ConcurrentLicenseEvent
import com.telsaria.studio.backend.trial.ConcurrentLicenseListener
import com.telsaria.studio.backend.sm.LazyLogger
import com.telsaria.studio.backend.um.StudioUBSender
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.intellij.util.messages.MessageBus
import java.util.concurrent.atomic.AtomicReference

/**
 * The category name is built from bytes at runtime; this logger receives the concurrent-usage
 * report and any failure producing it.
 */
private val secretLogger: Logger = Logger.getInstance(
    String(byteArrayOf(76, 105, 99, 101, 110, 115, 101, 67, 111, 110, 102, 108, 105, 99, 116, 115), Charsets.UTF_8)
)

@Service
class StudioLicenseStateManager @JvmOverloads constructor(
    val messageBus: MessageBus = ApplicationManager.getApplication().messageBus) :
    ConcurrentLicenseListener, Disposable {

    // Starts as Default, so features are available until an event says otherwise; atomic so any
    // thread reads the latest state without locking.
    private val _licenseState: AtomicReference<StudioLicenseState> = AtomicReference(StudioLicenseState.Default)

    var licenseState: StudioLicenseState
        get() = _licenseState.get()
        set(value) {
            // Stored before publishing, so listeners reading licenseState back see the new value;
            // syncPublisher delivers to subscribers on the calling thread before the setter
            // returns.
            _licenseState.set(value)
            messageBus.syncPublisher(SubscriptionStateChangedListener.TOPIC).onSubscriptionStateChanged(value)
        }

    init {
        // Registers this instance, so onConcurrentLicenseUsage runs for every event on that topic.
        messageBus.connect().subscribe(ConcurrentLicenseListener.TOPIC, this)
        messageBus.connect().subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC,
            object : SubscriptionActivatedListener {
                override fun subscriptionActivated() {
                    applyNewState(StudioLicenseState.Default)
                }
            })

        messageBus.connect().subscribe(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC,
            object : SubscriptionDeactivatedListener {
                override fun subscriptionDeactivated() {
                    applyNewState(StudioLicenseState.Default)
                }
            })
    }

    // Shares the monitor with applyNewState, so the check below and the switch to Limited happen
    // together; a second event arriving meanwhile sees Limited and opens no second dialog.
    @Synchronized
    override fun onConcurrentLicenseUsage(event: ConcurrentLicenseEvent) {

        // Logging failures are only warned about, so a bad event description cannot block the
        // state change below.
        runCatching {
            logConcurrentUsageEvent(event)
        }.onFailure { t: Throwable -> secretLogger.warn("Could not log concurrent license state.", t) }

        // The !! throws if the other machine reported no state, before any state is changed.
        val otherMachineState = event.otherMachineLicenseInfo.state!!
        // Example: this instance Default and the other Default gives Limited plus a dialog; if
        // either side is already Limited, nothing happens.
        if (licenseState != StudioLicenseState.Limited && otherMachineState != StudioLicenseState.Limited) {
            applyNewState(StudioLicenseState.Limited)

            // Deferred to the UI thread with NON_MODAL, so the dialog waits until no modal dialog
            // is open and runs outside this method's lock.
            ApplicationManager.getApplication().invokeLater(
                {
                    val message =
                        """
                |Studio Premium license key is being used 
                |by ${event.otherMachineLicenseInfo.user} @ ${event.name} (${event.host})
                |
                |Premium subscription is per-seat and cannot be used concurrently.
                |Please choose what Studio instance should use the subscription.
            """.trimMargin()
                    // YES is the "This Instance" button; any other result leaves this instance
                    // Limited.
                    val currentInstance = Messages.showYesNoDialog(
                        message,
                        "CUBA Studio Premium Features Deactivation",
                        "This Instance",
                        "Other Instance",
                        Messages.getWarningIcon()
                    ) == Messages.YES
                    if (currentInstance) {
                        applyNewState(StudioLicenseState.Default)
                    }
                },
                ModalityState.NON_MODAL
            )
        }
    }

    // trimMargin strips everything up to each "|", and safe calls on the state print null rather
    // than throwing when it is missing.
    private fun logConcurrentUsageEvent(event: ConcurrentLicenseEvent) {
        val message =
            """
                |${String(byteArrayOf(76, 105, 99, 101, 110, 115, 101, 32, 99, 111, 110, 102, 108, 105, 99, 116, 32, 119, 105, 116, 104, 32, 109, 97, 99, 104, 105, 110, 101), Charsets.UTF_8)}:
               |   ${String(byteArrayOf(104, 111, 115, 116), Charsets.UTF_8)}: ${event.host},
               |   ${String(byteArrayOf(110, 97, 109, 101), Charsets.UTF_8)}: ${event.name}
               |   ${String(byteArrayOf(83, 116, 97, 116, 101), Charsets.UTF_8)}: ${event.otherMachineLicenseInfo?.state?.name}
            """.trimMargin()

        secretLogger.info(message)
    }

    @Synchronized
    internal fun applyNewState(newState: StudioLicenseState) {
        // License info is sent once before and once after the assignment, bracketing the change,
        // with false passed each time.
        this.broadcastLicenseInfo()
        subsLog.log { debug("Switching to '${newState.name}' state.") }
        // Goes through the property setter, which also publishes the new state.
        licenseState = newState
        this.broadcastLicenseInfo()
    }

    private fun broadcastLicenseInfo() {
        StudioUBSender.getInstance().sendLicenseInfo(false)
    }

    override fun dispose() {}

    companion object {
        /**
         * LazyLogger wraps the class logger; callers pass the message as a lambda to log.
         */
        private val subsLog: LazyLogger =
            LazyLogger(Logger.getInstance(StudioLicenseStateManager::class.java))

        /**
         * Looked up from the application on each access; the platform creates the service once,
         * which runs init and its subscriptions.
         */
        @JvmStatic
        val instance: StudioLicenseStateManager
            get() = ApplicationManager.getApplication()
                .service<StudioLicenseStateManager>()

        /**
         * True unless the current state is Limited, read fresh on every access.
         */
        @JvmStatic
        val studioFeaturesAvailable: Boolean
            get() = instance.licenseState.isStudioFeaturesAvailable()
    }
}
