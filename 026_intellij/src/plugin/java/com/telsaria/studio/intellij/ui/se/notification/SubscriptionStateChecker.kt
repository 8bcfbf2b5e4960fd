/*
 * Periodically warns the user when the subscription behind the current license nears its end
 * without auto-renewal. Project import and subscription activation create a single-threaded
 * scheduler on first use and clear the pause flag. Project close and deactivation only set that
 * flag, so the scheduled task keeps running but each run returns early. Each run passes through a
 * chain of guards: license sid, login, active subscription, server info and auto-renewal. When the
 * time left is inside the configured window, it shows a warning with a manage-subscription link.
 * dispose shuts the scheduler down, and a later start event builds a new one.
 */
package com.telsaria.studio.intellij.ui.se.notification

import com.telsaria.studio.backend.events.CubaProjectListener
import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.account.data.service.AccountDataRepository
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object SubscriptionStateChecker : CubaProjectListener, SubscriptionActivatedListener, SubscriptionDeactivatedListener, Disposable {
    private val log = Logger.getInstance(SubscriptionStateChecker::class.java)

    private val settings = service<SubscriptionStateSettings>()
    private val accountRepository = AccountDataRepository.getInstance()
    private val storeUrlManager = StoreUrlManager.getInstance()

    /**
     * Pausing never cancels the scheduled task; checkSubscription reads this flag at the start of
     * each run.
     */
    private var checksPaused = false
    private var scheduler: ScheduledExecutorService? = null

    private fun setPaused(value: Boolean) {
        log.debug("Set `pauseChecks = $value`")
        checksPaused = value
    }

    /**
     * Synchronized so that start events arriving together create only one executor. Every call
     * clears the pause flag, even when the scheduler already exists.
     */
    @Synchronized
    private fun startScheduler() {
        setPaused(false)
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor().apply {
                // The first run comes after 5000 ms. Each later run starts checkDelay after the
                // previous one ends, which is 6 hours by default. The delay is read only when the
                // executor is created.
                scheduleWithFixedDelay(
                        { checkSubscription() },
                        5000,
                        settings.checkDelay.toMillis(),
                        TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Each failed guard logs and returns, leaving the next scheduled run to try again from the
     * start.
     */
    private fun checkSubscription() {
        if (checksPaused) {
            log.debug("Checks are paused. Skip check.")
            return
        }

        val sid = AppStudioUtils.getLicenseInfo()?.sid
        if (sid == null) {
            log.debug("No sid. Skip check.")
            return
        }

        if (!accountRepository.isLoggedIn()) {
            log.debug("User is not logged in. Skip check.")
            return
        }

        /**
         * Check if current license subscription belong to logged user and active.
         */
        val subscriptionId = accountRepository.getActiveSubscriptionId(sid)
        if (subscriptionId == null) {
            log.debug("Current license subscription does not belong to logged in user or inactive. Skip check.")
            return
        }

        val licenseSubscription = accountRepository.getLicenseSubscription(subscriptionId)
        if (licenseSubscription == null) {
            log.debug("Can't get license subscription info: server sent empty data. Skip check.")
            return
        }

        if (licenseSubscription.info == null) {
            log.debug("Server sent `info = null` response. Skip check.")
            return
        }

        val autoRenewal = licenseSubscription.info!!.autoRenewal
        if (autoRenewal) {
            log.debug("Server sent `autoRenewal = $autoRenewal`. Skip check.")
            return
        }

        // License info is read a second time here, and a null result now also skips the check.
        val subscription = AppStudioUtils.getLicenseInfo()
        if (subscription == null) {
            log.debug("User is not logged in. Skip check.")
            return
        }

        val now = LocalDateTime.now()
        val expiryDate = subscription.expirationDate.toLocalDateTime()

        // The duration turns negative once expiry has passed, so a lapsed subscription still
        // counts as within the window. With the 3-day default, expiry in 2 days 5 hours gives 53
        // h, which is at most 72 h, so a notice is shown.
        val untilExpiration = Duration.between(now, expiryDate)
        if (untilExpiration <= settings.soonExpiration) {
            val url = storeUrlManager.getManageSubscriptionUrl(licenseSubscription.info!!.id)
            notifyExpiration(untilExpiration, url)
        }
    }

    private fun notifyExpiration(duration: Duration, uriString: String) {
        // toDays truncates toward zero. 1 day 23 h gives 1 and "tomorrow"; 23 h, or up to a day
        // past expiry, gives 0 and "today"; 5 days 2 h gives "after 5 days".
        val daysTillExpiration = duration.toDays()
        val durationString = when {
            daysTillExpiration <= 0 -> "today"
            daysTillExpiration == 1L -> "tomorrow"
            else -> "after $daysTillExpiration days"
        }

        val title = UtilResourceBundle.message("soon.subscription.expiration.notification.title", durationString)
        val type = NotificationType.WARNING

        // An expiring action, so the notification is expired once the browser has been opened.
        val renewAction = NotificationAction.createSimpleExpiring("Manage subscription") {
            BrowserUtil.browse(uriString)
        }
        val actions = arrayOf(renewAction)

        CubaNotificationsManager.showNotification(
                title,
                null,
                type,
                null,
                null,
                actions,
                true
        )
    }

    override fun dispose() {
        log.debug("Started disposing")
        // shutdownNow also interrupts a check in progress. Clearing the field lets a later
        // startScheduler create a fresh executor.
        scheduler?.shutdownNow()
        scheduler = null
    }

// --------------------------------- Project listeners ---------------------------------

    override fun cubaProjectImported() {
        startScheduler()
    }

    override fun cubaProjectClosed() {
        // Only pauses; the scheduler stays alive so a later import or activation resumes it.
        setPaused(true)
    }

// -------------------------------- Subscription listeners -------------------------------

    override fun subscriptionActivated() {
        startScheduler()
    }

    override fun subscriptionDeactivated() {
        setPaused(true)
    }
}
