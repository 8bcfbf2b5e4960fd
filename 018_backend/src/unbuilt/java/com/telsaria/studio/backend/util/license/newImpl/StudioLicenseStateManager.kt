/*
 * Keeps this machine's license level in an atomic reference and updates it from events on the
 * application message bus. Subscription activation and deactivation events both reset the level to
 * Default. Concurrent-usage events compare this level with the other machine's: the level is kept,
 * lowered to Limited, or left to a ConflictResolver whose callback later passes the chosen level
 * to applyNewState. applyNewState swaps the level, shows a warning on the UI thread when features
 * have just been switched off, and reports the license info. Companion helpers give service
 * lookup, deferred UI execution and the project used for dialogs.
 */
package com.telsaria.studio.backend.util.license.newImpl

import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.lc.ConcurrentLicenseUsage
import com.telsaria.studio.backend.lc.LicenseEventListener
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.sm.PluginLogger
import com.telsaria.studio.backend.um.StudioUBSender
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.messages.MessageBus
import java.util.concurrent.atomic.AtomicReference

@Service
class StudioLicenseStateManager @JvmOverloads constructor(
        messageBus: MessageBus = ApplicationManager.getApplication().messageBus,
        private val conflictResolver: ConflictResolver = ConflictResolver.Default()
) : LicenseEventListener, Disposable {

    /**
     * Reads and writes go through the atomic reference, so listeners on any thread see the latest
     * level.
     */
    var licenseState: StudioLicenseState
        get() = _licenseState.get()
        set(value) { _licenseState.set(value) }

    /**
     * Starts at Default, so features are available until an event lowers the level.
     */
    private val _licenseState = AtomicReference(StudioLicenseState.Default)

    init {
        // Each subscription opens its own bus connection.
        messageBus.connect().subscribe(LicenseEventListener.TOPIC, this)
        messageBus.connect().subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, object : SubscriptionActivatedListener {
            override fun onSubscriptionActivated() {
                licenseState = StudioLicenseState.Default
            }
        })
        messageBus.connect().subscribe(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC, object : SubscriptionDeactivatedListener {
            override fun onSubscriptionDeactivated() {
                licenseState = StudioLicenseState.Default
            }
        })
    }

    @Synchronized
    override fun onConcurrentLicenseUsage(event: ConcurrentLicenseUsage) {
        val thisState = _licenseState.get()!!
        // Throws if the other machine reported no level.
        val anotherState = event.otherMachineLicenseInfo.licenseState!!
        subsLog.log {
            debug("Handling concurrent license usage. This state = ${thisState.name}, other = ${anotherState.name}")
        }
        when (thisState) {
            StudioLicenseState.Priority -> when (anotherState) {
                StudioLicenseState.Priority -> conflictResolver.resolveConcurrentUsage { applyNewState(it) }
                else -> logStateNotChanged()
            }
            StudioLicenseState.Default -> when (anotherState) {
                StudioLicenseState.Priority -> applyNewState(StudioLicenseState.Limited)
                StudioLicenseState.Default -> conflictResolver.resolveConcurrentUsage { applyNewState(it) }
                else -> logStateNotChanged()
            }
            StudioLicenseState.Limited -> logStateNotChanged()
        }
    }

    private fun logStateNotChanged() {
        subsLog.log { debug("License state is not changed") }
    }

    /**
     * getAndSet hands back the old level in the same atomic step, so the transition check below
     * sees exactly what was replaced. Example: Default to Limited warns the user, Limited to
     * Limited does not, and Priority to Default does not.
     */
    internal fun applyNewState(newState: StudioLicenseState) {
        subsLog.log { debug("Applying new license state: ${newState.name}") }
        val oldState = _licenseState.getAndSet(newState)

        // Notify the user only when premium features have just been switched off
        if (oldState.isStudioFeaturesAvailable() && !newState.isStudioFeaturesAvailable()) {
            val application = ApplicationManager.getApplication()
            // In a headless environment the level still changes and is still reported, but no
            // notification is queued.
            if (!application.isHeadlessEnvironment) {
                invokeOnUi {
                    CubaNotificationsManager.showNotification(
                            "Studio Premium features are deactivated",
                            "Due to concurrent license usage restrictions license key can not be used for multiple instances of CUBA Studio plugin.",
                            NotificationType.WARNING,
                            getSomeOpenedCubaProject(),
                            null,
                            true
                    )
                }
            }
        }

        // Runs on every call, including when the level did not change.
        StudioUBSender.getInstance().sendLicenseInfo(false)
    }

    /**
     * Resolves a tie between two machines on the same level by passing the chosen level to the
     * callback, which may be called later rather than before the method returns.
     */
    interface ConflictResolver {
        fun resolveConcurrentUsage(callback: (StudioLicenseState) -> Unit)

        class Default : ConflictResolver {
            // Returns at once: the dialog and the callback both run later on the UI thread.
            override fun resolveConcurrentUsage(callback: (StudioLicenseState) -> Unit) {
                invokeOnUi {
                    val dialogResult = Messages.showYesNoDialog(
                            getSomeOpenedCubaProject(),
                            "Studio Premium license can't be used concurrently. " +
                            "\nPlease select the only machine that should stay with Studio Premium features.",
                            "Concurrent License Usage Detected",
                            "This machine",
                            "Other machine", Messages.getWarningIcon()
                    )

                    // Only an explicit choice of the other machine limits this one
                    val state = when (dialogResult) {
                        Messages.NO -> StudioLicenseState.Limited
                        else -> StudioLicenseState.Priority
                    }

                    callback(state)
                }
            }
        }
    }

    override fun dispose() {}

    companion object {

        /**
         * Shared by all instances and used for the debug traces in event handling.
         */
        private val subsLog = PluginLogger(Logger.getInstance(StudioLicenseStateManager::class.java))

        /**
         * Looks up the application-level service on each access.
         */
        @JvmStatic
        val instance: StudioLicenseStateManager
            get() = ApplicationManager.getApplication().getService(StudioLicenseStateManager::class.java)

        @JvmStatic
        val studioFeaturesAvailable: Boolean
            get() = instance.licenseState.isStudioFeaturesAvailable()

        /**
         * Queues the operation on the UI thread and returns without waiting, so callers must not
         * rely on its effects right away.
         */
        internal fun invokeOnUi(operation: () -> Unit) {
            ApplicationManager.getApplication().invokeLater(Runnable { operation() },
                    ModalityState.NON_MODAL ?: ModalityState.defaultModalityState())
        }

        /**
         * Returns the first open project for which isCubaProjectParsed is true, or null when there
         * is none. That project is passed to the dialog and the notification.
         */
        internal fun getSomeOpenedCubaProject(): Project? {
            for (project in ProjectManager.getInstance().openProjects) {
                if (StudioProject.isCubaProjectParsed(project)) {
                    return project
                }
            }
            return null
        }
    }
}
