/*
 * Runnable queued after a trial is activated. It ends the trial-request operation on the dialog,
 * then shows the subscription details.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.telsaria.studio.intellij.ui.se.ui.OperationType
import com.intellij.openapi.util.Pair

internal class TrialSuccessRunnable(private val subscriptionInfo: SubscriptionInfoBundle?,
                           private val pair: Pair<String, SubscriptionInfo>,
                           private val task: RequestTrialTask) : Runnable {

    override fun run() {
        task.dialog.handleOperation(false, OperationType.REQUEST_TRIAL_SUBSCRIPTION)
        // With a null bundle, the dialog is left without details.
        subscriptionInfo?.let { task.dialog.showSubscriptionDetails(subscriptionInfo) }
    }
}
