/*
 * Keeps a per-project record of the trial add-ons whose trial has run out, and warns the user
 * about them. A check runs after a project import or a login event. It first makes sure the
 * project is live and the user is logged in, then runs in the background. The background task
 * matches the project's trial components against the marketplace descriptors and the marketplace
 * profile. It saves the expired list and shows a dialog for expired add-ons and a balloon for
 * add-ons that are close to expiring. Network-style failures, and reads of the list before any
 * check has finished, queue a retry on a single alarm after a five-minute delay.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.backend.events.ProjectDataImportedListener
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.findCurrentSubscription
import com.telsaria.studio.intellij.account.data.entity.manageSubscriptionUrl
import com.telsaria.studio.intellij.account.events.LoginEvent
import com.telsaria.studio.intellij.account.events.LoginEventListener
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task.Backgroundable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm

/**
 * Holds one instance per project. It is tied to the project's lifetime through the Disposer and
 * the project message bus.
 */
class TrialAddonExpirationCheckerImpl(private val project: Project) : ProjectDataImportedListener, LoginEventListener,
        TrialAddonExpirationChecker, Disposable {
    companion object {
        private val LOG = Logger.getInstance(TrialAddonExpirationChecker::class.java)

        /**
         * Retry delay in milliseconds, passed to Alarm.addRequest: 300_000 ms is 5 minutes.
         */
        const val SOON_INTERVAL = 300_000 //5min
    }

    /**
     * Registered as a child of this object, so any pending check request is cancelled when the
     * project is disposed.
     */
    private var myNextCheckAlarm: Alarm = Alarm()

    /**
     * Актуальный список аддонов у которых закончился триал
     * null -> неизвестно состояние всех аддоннов, нужно получить результат актуальных проверок
     * empty -> нет аддонов с просроченным триалом
     * список аддонов с просроченным триалом
     */
    @Volatile
    private var _expiredAddons: List<AddonInfo>? = null

    init {
        // The project is the parent, so disposing the project disposes this checker and, through
        // it, the alarm.
        Disposer.register(project, this)
        Disposer.register(this, myNextCheckAlarm)

        // The connection is bound to the project, so project-import events stop arriving once the
        // project is disposed.
        project.messageBus.connect(project).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this)
        ApplicationManager.getApplication().messageBus.connect().subscribe(LoginEventListener.CUBA_LOGIN_TOPIC, this)
    }

    private val studioProject get() = StudioProject.getInstance(project)

    private val accountService: AccountService get() = AccountService.getInstance()
    private val descriptorsProvider: MarketplaceDescriptorsProvider get() = MarketplaceDescriptorsProvider.getInstance()
    private val storeUrlManager: StoreUrlManager get() = StoreUrlManager.getInstance()

    private val progressManager get() = ProgressManager.getInstance()

    /**
     * Callers never get null: while the state is unknown they get an empty list, and a check is
     * queued to fill in the real value.
     */
    override val expiredAddons: List<AddonInfo> get() {
        val list = _expiredAddons
        // Returns a fresh copy, so the caller's list does not change when a later check replaces
        // the field.
        if (list != null) return ArrayList(list)
        scheduleRepeatedCheck(SOON_INTERVAL, "no initial check")
        return emptyList()
    }

    override fun projectImported() {
        LOG.debug("Starting check after project import event")
        checkForExpiredAddons()
    }

    override fun onLoginEvent(event: LoginEvent) {
        LOG.debug("Starting check after login event")
        checkForExpiredAddons()
    }

    //START CHECK

    private fun checkForExpiredAddons() {
        // Events can still arrive while the project is closing; without this guard a background
        // task would start for a project that is already gone.
        if (project.isDisposed) {
            return
        }
        if (!accountService.isLoggedIn()) {
            // When nobody is logged in, the list is set to empty (known: no expired add-ons)
            // rather than null, so the getter does not keep scheduling retries.
            _expiredAddons = emptyList()
            return
        }
        checkTrialAddons()
    }

    private fun scheduleRepeatedCheck(delay: Int, reason: String? = null) {
        // Cancelling first keeps at most one pending check. Repeated getter calls or failures
        // replace the queued request instead of piling up copies.
        myNextCheckAlarm.cancelAllRequests()
        myNextCheckAlarm.addRequest({
            checkForExpiredAddons()
        }, delay)
        LOG.debug("Scheduled expiration check to $delay mills. Reason: $reason")
    }

    //END CHECK

    private fun onTrialAddonsCheckComplete(checkResult: TrialsCheckResult) {
        // Whatever getExpiredAddons returns, including null, is stored below. A null result puts
        // the field back into the unknown state, so the next getter call schedules a new check.
        val expiredAddons = checkResult.getExpiredAddons()
        if (expiredAddons != null) {
            LOG.debug("Found expired addons: ${expiredAddons.size}")
            showExpiredAddonsNotification(expiredAddons, checkResult.currentSubscription)
        }
        _expiredAddons = expiredAddons

        // The soon-to-expire balloon is independent of the expired dialog, and both can appear
        // after one check.
        checkResult.getExpiredSoonAddons()?.let {
            showSoonExpirationAddonsNotification(it, checkResult.currentSubscription)
        }
    }

    private fun showSoonExpirationAddonsNotification(addons: List<AddonInfo>,
                                                     subscription: DetailedSubscriptionInfo?) {
        // Builds the comma-separated name list for the message, for example "A, B" for two
        // add-ons.
        val addonsList: String = addons.joinToString(", ") { it.addonName }
        val msg = AccountBundle.message(
                "trial.addons.soon.expiration.notification.description", addons.size, addonsList)

        CubaNotificationsManager.showNotification(
            AccountBundle.message("trial.addons.expiration.notification.caption"),
            msg,
            NotificationType.INFORMATION,
            project,
            null,
            createSoonExpirationNotificationActions(subscription),
            true)
    }

    private fun createSoonExpirationNotificationActions(subscription: DetailedSubscriptionInfo?): Array<out NotificationAction> {
        // Hides the balloon before opening the browser so the notification does not stay on screen
        // after the user acts on it.
        return arrayOf(NotificationAction.create("Buy subscription") { _, notification ->
            notification.hideBalloon()
            onBuySubscriptionClick(subscription)
        })
    }

    private fun showExpiredAddonsNotification(addons: List<AddonInfo>, subscription: DetailedSubscriptionInfo?) {
        val addonsList: String = addons.joinToString(", ") { it.addonName }
        val msg = AccountBundle.message(
                "trial.addons.expiration.notification.description", addons.size, addonsList)

        // Returns the index of the chosen button. "Buy Subscription" is at index 0, which equals
        // DialogWrapper.OK_EXIT_CODE, so the check below matches that button.
        val message = Messages.showDialog(
                project,
                msg, AccountBundle.message("trial.addons.expiration.notification.caption"),
                null,
                arrayOf("Buy Subscription", "Ignore"),
                DialogWrapper.OK_EXIT_CODE,
                0,
                Messages.getWarningIcon()
        )
        //true if user clicked Buy Subscription
        if (message == DialogWrapper.OK_EXIT_CODE) {
            onBuySubscriptionClick(subscription)
        }
    }

    private fun onBuySubscriptionClick(subscription: DetailedSubscriptionInfo?) {
        //go to Manage subscription if current subscription exists
        //otherwise go to buy subscription form
        val manageSubscriptionUrl: String = subscription?.manageSubscriptionUrl
                ?: storeUrlManager.purchaseSubscriptionUrl
        // Uses the subscription's management page when a current subscription exists; otherwise it
        // falls back to the store's purchase page.
        BrowserUtil.browse(manageSubscriptionUrl)
    }

    //CHECKER IMPLEMENTATION

    /*
     * Проверяет истек ли триальный период установленных в проекте аддонов.
     * При положительном результате проверки вызывает {@link showExpiredAddonsNotification}
     */
    private fun checkTrialAddons() {
        // The task is cancellable. It reads the installed add-ons and the marketplace state off
        // the calling thread, then reports back through onSuccess or onThrowable.
        val checkerTask = object : Backgroundable(studioProject.project, "Trial addons expiry check", true, null) {
            // Loaded lazily inside run, so the network request happens in the background. A null
            // profile becomes a NetworkConnectionException, which leads to a retry.
            private val marketplaceProfile: MarketplaceProfile by lazy {
                AccountService.getInstance().getMarketplaceProfile() ?:
                    throw NetworkConnectionException()
            }
            // Assigned only in run. onSuccess reads it only after run has returned without
            // throwing, so it is always set by then.
            private lateinit var result: TrialsCheckResult

            override fun run(indicator: ProgressIndicator) {
                val addons = getInstalledTrialAddons()
                LOG.debug("Found trial addons: ${addons.size}")
                val availableTrialAddons = marketplaceProfile.availableTrialAddons
                val actualStateAddons = availableTrialAddons.associateBy { it.name }

                // Maps each installed trial add-on to its remaining days. An add-on missing from
                // the profile's trial list counts as 0 days; for example, if A has 3 days listed
                // and B is absent, the map is {A=3, B=0}.
                val helper = addons.associateWith { actualStateAddons[it.addonName]?.daysLeft ?: 0 }
                result = TrialsCheckResult(helper, marketplaceProfile.findCurrentSubscription())
            }

            override fun onThrowable(error: Throwable) {
                when (error) {
                    is NetworkConnectionException -> {
                        // Connection-type failures are not logged as errors. They only queue
                        // another attempt in five minutes, and the cached list stays as it was.
                        scheduleRepeatedCheck(SOON_INTERVAL, "failed check")
                    }
                    else -> {
                        // Any other failure is logged and handed to the default handling, with no
                        // retry scheduled.
                        LOG.error("Unknown error", error)
                        super.onThrowable(error)
                    }
                }
            }

            override fun onSuccess() {
                onTrialAddonsCheckComplete(result)
            }

            private fun getInstalledTrialAddons(): List<AddonInfo> {
                val appComponents = descriptorsProvider.requestAppComponents()
                // An empty descriptor list is treated like a network failure, so the check is
                // retried rather than reporting that no add-ons are installed.
                if (appComponents.isEmpty()) {
                    throw NetworkConnectionException()
                }
                val addonInfoList = appComponents.map { AddonInfo.from(it) }
                val trialComponents = studioProject.trialComponents
                // Trial components with no matching descriptor are dropped, so they are never
                // reported as expired.
                return trialComponents.mapNotNull { it.findMatchAddonInfo(addonInfoList) }
            }

            inner class NetworkConnectionException : Exception()
        }
        queueNotVisible(checkerTask)
    }


    /**
     * Nothing to release here: the alarm is a registered child and is disposed by the Disposer.
     */
    override fun dispose() {

    }

    private fun queueNotVisible(task: Backgroundable) {
        // An empty indicator runs the task without a visible progress bar in the IDE.
        val progressIndicator = EmptyProgressIndicator()
        progressManager.runProcessWithProgressAsynchronously(task, progressIndicator)
    }
}
