/*
 * Requests a trial subscription in the background, then asks the user through a window whether to
 * use it. run stores the returned pair of a string and SubscriptionInfo in a volatile field.
 * onSuccess shows the trial end date, and on confirmation activates the trial with the string and
 * rebuilds the subscription info. It then queues TrialSuccessRunnable, or TrialFailedRunnable if
 * the user declines. Both runnables and onThrowable end the dialog's REQUEST_TRIAL_SUBSCRIPTION
 * operation.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.telsaria.studio.backend.sm.TrialExpiredException
import com.telsaria.studio.backend.sm.TrialRequestException
import com.telsaria.studio.intellij.ui.se.TrialSubscriptionAvailableWindow
import com.telsaria.studio.intellij.ui.se.ui.OperationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair

class RequestTrialTask(internal val dialog: SubscriptionInfoManager.ManagedSubscriptionDialog,
                       project: Project?,
                       text: String) : Task.Backgroundable(project, text, true, null) {
    /**
     * Volatile because it is written in run on a background thread and read in onSuccess on
     * another thread.
     */
    @Volatile
    var trialSubscription: Pair<String, SubscriptionInfo>? = null

    override fun run(indicator: ProgressIndicator) {
        trialSubscription = dialog.manager.appStudioUtils.requestTrialSubscription()
    }

    override fun onSuccess() {
        // If the request returned null, nothing further happens here.
        trialSubscription?.let {
            val trialSubscriptionAvailableWindow = TrialSubscriptionAvailableWindow(it.second.endDate, project, false)
            if(trialSubscriptionAvailableWindow.showAndGet()) {

                // Makes the progress manager the implicit receiver while the trial is activated.
                with(dialog.manager.progressManager) {
                    dialog.manager.studioManager.activateSubscription(it.first)
                }

                // Looked up after activation, so the bundle describes the new trial subscription.
                val subscriptionInfoBundle = findSubscriptionInfo()
                ApplicationManager.getApplication().invokeLater(
                        TrialSuccessRunnable(subscriptionInfoBundle, it, this))
            } else {
                ApplicationManager.getApplication().invokeLater(TrialFailedRunnable(this))
            }

        }
    }

    override fun onThrowable(error: Throwable) {
        dialog.handleOperation(false, OperationType.REQUEST_TRIAL_SUBSCRIPTION)
        // An expired trial gets a fixed message, and a request failure shows its own message. Any
        // other error is logged and passes null to showError.
        when (error) {
            is TrialExpiredException -> dialog.showError("You have already expired trial license")
            is TrialRequestException -> dialog.showError(error.message)
            else -> {
                SubscriptionInfoManager.LOG.error("Error while getting trial subscription", error)
                dialog.showError(null)
            }
        }
    }
}
