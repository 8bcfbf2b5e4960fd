/*
 * Finds which installed trial add-ons of the project have run out or will soon, and warns the
 * user: a modal dialog for expired ones and a balloon for those ending within three days.
 * Project-import and login events, subscribed in init, start checks through one Alarm, so each new
 * scheduling replaces the pending one. A check gathers installed trial add-ons and the marketplace
 * profile in a background task, builds a TrialsCheckResult and passes it to
 * onTrialAddonsCheckComplete. That method caches the expired list in _expiredAddons for
 * getExpiredAddons. A network failure schedules a retry an hour later.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.backend.events.ProjectDataImportedListener
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.findCurrentSubscription
import com.telsaria.studio.intellij.account.data.entity.getManageSubscriptionUrl
import com.telsaria.studio.intellij.account.events.LoginEvent
import com.telsaria.studio.intellij.account.events.LoginEventListener
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.telsaria.studio.intellij.appcomponents.util.getAllAddonsInfo
import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.Alarm
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

class TrialAddonExpirationCheckerImpl(
    private val project: Project
) : ProjectDataImportedListener, LoginEventListener, TrialAddonExpirationChecker, Disposable {

    companion object {
        internal val LOG = Logger.getInstance(TrialAddonExpirationChecker::class.java)

        /**
         * Milliseconds: 60 * 60 * 1000 = 3,600,000, one hour. Used as the retry delay after a
         * failed check and when getExpiredAddons runs before any result is cached.
         */
        const val SOON_INTERVAL = 60 * 60 * 1000
    }

    /**
     * Shared by every scheduling call; because scheduleCheck cancels all its requests first, at
     * most one delayed check is waiting at a time.
     */
    private val myNextCheckAlarm = Alarm()

    /**
     * Null until a check stores a result, and null again after a check that finds nothing expired,
     * since nullize turns an empty list into null. Volatile so a value written on one thread is
     * seen by readers on others.
     */
    @Volatile
    private var _expiredAddons: List<AddonInfo>? = null

    init {
        // Both connections take this as their parent Disposable, so the subscriptions end when the
        // checker is disposed.
        project.messageBus.connect(this).subscribe(
            ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
            this
        )

        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LoginEventListener.CUBA_LOGIN_TOPIC, this)
    }

    /**
     * Returns a copy so callers cannot alter the cached list. With nothing cached it returns empty
     * and schedules a check in one hour; repeated calls keep pushing that check back, because
     * scheduleCheck cancels the pending one.
     */
    override fun getExpiredAddons(): List<AddonInfo> {
        val expiredAddons = _expiredAddons
        return if (expiredAddons != null) {
            ArrayList(expiredAddons);
        } else {
            scheduleCheck(SOON_INTERVAL, "no initial check");
            emptyList()
        }
    }

    /**
     * Checks right away and also queues a second check 60,000 ms later, replacing any check
     * already pending.
     */
    override fun projectImported() {
        LOG.debug("Starting check after project import event")
        scheduleCheck(60_000)
        checkForExpiredAddons()
    }

    /**
     * Unlike project import, login only schedules a check 60 s ahead and does not check
     * immediately.
     */
    override fun onLoginEvent(event: LoginEvent) {
        LOG.debug("Starting check after login event")
        scheduleCheck(60_000)
    }

    /**
     * A disposed project is skipped. When logged out the cache becomes an empty list, so
     * getExpiredAddons returns it without scheduling anything. Otherwise a background task is
     * started.
     */
    private fun checkForExpiredAddons() {
        when {
            project.isDisposed -> {
                return
            }
            !accountService.isLoggedIn() -> {
                _expiredAddons = emptyList()
                return
            }
            else -> {
                checkTrialAddons()
            }
        }
    }

    /**
     * Delay is in milliseconds; reason is used only in the debug log.
     */
    internal fun scheduleCheck(delay: Int, reason: String? = null) {
        myNextCheckAlarm.run {
            cancelAllRequests()
            addRequest({ checkForExpiredAddons() }, delay)
        }
        LOG.debug("Scheduled expiration check to ${delay} mills. Reason: $reason")
    }

    /**
     * The dialog for expired add-ons blocks until the user answers, so the cache is updated after
     * it closes. A result can show both the dialog and the soon-expiring balloon.
     */
    internal fun onTrialAddonsCheckComplete(checkResult: TrialsCheckResult) {
        val expiredAddons = checkResult.getExpiredAddons()
        if (expiredAddons != null) {
            LOG.debug("Found expired addons: ${expiredAddons.size}")
            showExpiredAddonsNotification(expiredAddons, checkResult.currentSubscription)
        }
        _expiredAddons = expiredAddons

        checkResult.getExpiredSoonAddons()?.also {
            showSoonExpirationAddonsNotification(it, checkResult.currentSubscription)
        }
    }

    private fun showSoonExpirationAddonsNotification(
        addons: List<AddonInfo>,
        subscription: DetailedSubscriptionInfo?
    ) {
        val addonNames = addons.joinToString(", ") { addon -> addon.addonName }
        CubaNotificationsManager.showNotification(
            AccountBundle.message("trial.addons.expiration.notification.caption"),
            AccountBundle.message(
                "trial.addons.soon.expiration.notification.description",
                addons.size,
                addonNames
            ),
            NotificationType.INFORMATION,
            project,
            null,
            createSoonExpirationNotificationActions(subscription),
            true
        )
    }

    /**
     * The action hides its balloon before opening the browser.
     */
    private fun createSoonExpirationNotificationActions(subscription: DetailedSubscriptionInfo?) =
        arrayOf(
            NotificationAction.create("Buy subscription") { _, notification ->
                notification.hideBalloon()
                onBuySubscriptionClick(subscription)
            }
        )

    private fun showExpiredAddonsNotification(
        addons: List<AddonInfo>,
        subscription: DetailedSubscriptionInfo?
    ) {
        val addonNames = addons.joinToString(", ") { addon -> addon.addonName }
        val message =
            AccountBundle.message("trial.addons.expiration.notification.description", addons.size, addonNames)
        val title = AccountBundle.message("trial.addons.expiration.notification.caption")
        // Messages.showDialog returns the chosen option's index, so 0 means "Buy Subscription";
        // "Ignore" or closing the dialog does nothing.
        val options = arrayOf("Buy Subscription", "Ignore")

        Messages.showDialog(
            project,
            message,
            title,
            null,
            options,
            0,
            0,
            Messages.getWarningIcon()
        ).also { result ->
            if (result == 0) {
                onBuySubscriptionClick(subscription)
            }
        }
    }

    private fun onBuySubscriptionClick(subscription: DetailedSubscriptionInfo?) {
        // Uses the current subscription's manage URL. Falls back to the store's purchase URL when
        // there is no subscription or that URL is null.
        val url = subscription?.let(DetailedSubscriptionInfo::getManageSubscriptionUrl)
            ?: storeUrlManager.purchaseSubscriptionUrl
        BrowserUtil.browse(url)
    }

    private fun checkTrialAddons() {
        // run executes off the UI thread with no visible progress (see queueNotVisible); onSuccess
        // or onThrowable follows it.
        object : Task.Backgroundable(project, "Trial addons expiry check") {

            /**
             * Fetched on first use inside run. A null profile throws NetworkConnectionException,
             * which onThrowable turns into a one-hour retry.
             */
            private val marketplaceProfile: MarketplaceProfile by lazy {
                AccountService.getInstance()
                    .marketplaceProfile
                    ?: throw NetworkConnectionException()
            }

            /**
             * Assigned only at the end of run and read in onSuccess.
             */
            private lateinit var result: TrialsCheckResult

            override fun run(indicator: ProgressIndicator) {
                // Installed add-ons are resolved before the profile is read, so an empty
                // marketplace add-on list fails the check before any profile request.
                val trialAddons = getInstalledTrialAddons()
                LOG.debug("Found trial addons: ${trialAddons.size}")
                if (project.isDisposed) {
                    return
                }

                val availableAddons = marketplaceProfile.availableTrialAddons
                val availableAddonsMap = availableAddons.associateBy { it.name }

                // Matched by name; an installed add-on missing from the profile counts as 0 days.
                // Example: installed A and B, profile lists A with 2 days, gives {A: 2, B: 0}, so
                // B is expired and A is expiring soon.
                result = trialAddons.associateWith { addon -> availableAddonsMap[addon.addonName]?.daysLeft ?: 0 }
                    .let { addonsDaysLeft ->
                        TrialsCheckResult(
                            addonsDaysLeft,
                            marketplaceProfile.findCurrentSubscription()
                        )
                    }
            }

            /**
             * Network failures retry in one hour without logging; any other error is logged and
             * passed to the default handling.
             */
            override fun onThrowable(error: Throwable) {
                if (error is NetworkConnectionException) {
                    scheduleCheck(SOON_INTERVAL, "failed check")
                } else {
                    LOG.error("Unknown error", error)
                    super.onThrowable(error)
                }
            }

            override fun onSuccess() {
                onTrialAddonsCheckComplete(result)
            }

            @RequiresBackgroundThread
            private fun getInstalledTrialAddons(): List<AddonInfo> {
                // An empty list of marketplace add-on infos is treated as a connection failure,
                // not as having no add-ons.
                val addonsInfo = descriptorsProvider
                    .getAllAddonsInfo()
                    .throwIfEmpty { NetworkConnectionException() }

                // Installed trial projects with no matching AddonInfo are dropped by mapNotNull.
                return studioProject.getInstalledTrialAddons()
                    .mapNotNull { baseProject -> baseProject.findMatchAddonInfo(addonsInfo) }
            }

            fun <T> Collection<T>.throwIfEmpty(thrower: () -> Exception): Collection<T> {
                return let { coll -> if (coll.isEmpty()) throw thrower() else coll }
            }

            inner class NetworkConnectionException : Exception()
        }.queueNotVisible()
    }

    /**
     * These getters look up the service on each access rather than holding it.
     */
    internal val studioProject: StudioProject
        get() = StudioProject.getInstance(project)

    private val accountService: AccountService
        get() = AccountService.getInstance()

    internal val descriptorsProvider: MarketplaceDescriptorsProvider
        get() = MarketplaceDescriptorsProvider.getInstance()

    private val storeUrlManager: StoreUrlManager
        get() = StoreUrlManager.getInstance()

    private val progressManager: ProgressManager
        get() = ProgressManager.getInstance()

    override fun dispose() {
        // Cancels any pending check; the message-bus connections go away with this Disposable as
        // their parent.
        myNextCheckAlarm.dispose()
    }

    // Runs the task in the background without a visible progress indicator
    private fun Task.Backgroundable.queueNotVisible() {
        progressManager.runProcessWithProgressAsynchronously(this, EmptyProgressIndicator())
    }
}
