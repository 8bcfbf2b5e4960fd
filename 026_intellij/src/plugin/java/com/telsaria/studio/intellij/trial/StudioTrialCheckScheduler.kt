/*
 * Periodically asks the license server whether a trial is available for the current subscription
 * key while a CUBA project is open and no subscription is active. Project import and subscription
 * deactivation start a single-thread scheduled executor. Project close, disposal and subscription
 * activation shut it down. Start and stop are synchronized on the object, so at most one executor
 * exists at a time. Each run turns a positive answer that carries an sid and an end date into a
 * TrialSubscriptionAvailableEvent, published on the UI thread.
 */
package com.telsaria.studio.intellij.trial

import com.telsaria.studio.backend.events.CubaProjectListener
import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.license.TrialSubscriptionAvailableEvent
import com.telsaria.studio.backend.license.TrialSubscriptionAvailableListener
import com.telsaria.studio.backend.ls.api.LSRequestUtils
import com.telsaria.studio.backend.ls.api.repo.CheckTrialAvailableResponse
import com.telsaria.studio.backend.sm.StudioManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.text.nullize
import com.intellij.util.ui.UIUtil
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object StudioTrialCheckScheduler : CubaProjectListener, SubscriptionActivatedListener,
        SubscriptionDeactivatedListener, Disposable {
    private val logger: Logger = Logger.getInstance(StudioTrialCheckScheduler::class.java)

    private val studioManager by lazy { StudioManager.getInstance() }

    @Volatile
    private var checkTrialScheduler: ScheduledExecutorService? = null

    /**
     * True when the studio manager reports a current subscription, which prevents the checks from
     * starting.
     */
    private val hasActiveSubscription: Boolean
        get() = studioManager.getCurrentSubscription() != null

    override fun cubaProjectImported() {
        initCheckTrialScheduler()
    }

    @Synchronized
    private fun initCheckTrialScheduler() {
        if (hasActiveSubscription) {
            return
        }

        // Repeated imports or deactivations reuse the running executor instead of creating another
        // one.
        if (checkTrialScheduler == null) {
            logger.debug("Starting scheduler...")
            val newScheduler = Executors.newSingleThreadScheduledExecutor()
            // With the default settings, the first check runs 10 s after start and each later one
            // 600 s after the previous check finishes, so a slow request pushes the next one back.
            newScheduler.scheduleWithFixedDelay(getCheckTrialAvailableRunnable(),
                    SchedulerSettings.initialDelaySecs,
                    SchedulerSettings.delaySecs,
                    TimeUnit.SECONDS)
            checkTrialScheduler = newScheduler
        }
    }

    private fun getCheckTrialAvailableRunnable(): Runnable = Runnable {
        logger.debug("Check if trial available...")
        val lid: String = studioManager.getSubscriptionKey()
        // A failed request only logs a warning, and a null response body is skipped.
        LSRequestUtils.doWithLsRepo { it.checkTrialAvailable(lid) }
                .fold(
                        { logger.warn("Failed to check if trial available") },
                        { resp -> if (resp != null) handleTrialAvailableResponse(resp, lid) }
                )
    }

    private fun handleTrialAvailableResponse(resp: CheckTrialAvailableResponse, lid: String) {
        if (resp.available) {
            val sid = resp.sid
            // An available trial without an sid or a parsable end date cannot form an event, so it
            // is dropped here and checked again on the next run.
            if (sid == null) {
                logger.warn("No `sid` data provided in response. Ignored.")
                return
            }

            val endDate = resp.getEndDateParsed()
            if (endDate == null) {
                logger.warn("No `endDate` data provided in response. Ignored.")
                return
            }

            val info = TrialSubscriptionAvailableEvent(sid, lid, endDate)
            // Publishing moves to the UI thread, so listeners run there rather than on the
            // scheduler thread.
            UIUtil.invokeLaterIfNeeded {
                TrialSubscriptionAvailableListener.getPublisher().trialSubscriptionAvailable(info)
            }
        }
    }

    override fun cubaProjectClosed() {
        stopCheckTrialScheduler()
    }

    override fun dispose() {
        stopCheckTrialScheduler()
    }

    @Synchronized
    private fun stopCheckTrialScheduler() {
        logger.debug("Stopping scheduler...")
        // shutdownNow also interrupts a check in progress. Clearing the field lets a later start
        // create a fresh executor.
        checkTrialScheduler?.shutdownNow()
        checkTrialScheduler = null
    }

    override fun subscriptionDeactivated() {
        initCheckTrialScheduler()
    }

    override fun subscriptionActivated() {
        stopCheckTrialScheduler()
    }

    // Delays may be overridden with system properties
    object SchedulerSettings {
        /**
         * nullize turns an empty property into null, so both a missing and an empty value fall
         * back to 10 seconds.
         */
        val initialDelaySecs: Long
            get() = System.getProperty("com.telsaria.studio.trial.checker.initial.delay.sec")
                    .nullize()?.toLong() ?: 10

        /**
         * A missing property falls back to 600 seconds between checks.
         */
        val delaySecs: Long
            get() = System.getProperty("com.telsaria.studio.trial.checker.delay.sec")
                    ?.toLong() ?: 600
    }
}
