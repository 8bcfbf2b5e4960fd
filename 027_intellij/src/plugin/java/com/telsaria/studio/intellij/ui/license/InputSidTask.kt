/*
 * Activates a subscription for the entered key as a cancellable background task and reports the
 * outcome to the dialog. run stores the activation result off the UI thread. onSuccess or
 * onThrowable then ends the dialog's INPUT_SID operation before showing subscription details or an
 * error.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.license.ActivationResult
import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.intellij.ui.se.ui.OperationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/**
 * Activates the subscription of the entered key. On success the dialog shows its details,
 * otherwise the activation error.
 */
class InputSidTask(internal val dialog: SubscriptionInfoManager.ManagedSubscriptionDialog,
                   private val sid: String,
                   project: Project?,
                   text: String) : Task.Backgroundable(project, text, true, null) {
    /**
     * Written by run on a background thread and read later by onSuccess, so it is volatile.
     */
    @Volatile
    private var activationResult: ActivationResult? = null

    override fun run(indicator: ProgressIndicator) {
        activationResult = dialog.manager.studioManager.activateSubscription(sid)
    }

    override fun onSuccess() {
        dialog.handleOperation(false, OperationType.INPUT_SID)
        // A result other than SUCCESS, or a null from findSubscriptionInfo, both lead to the same
        // activation error message.
        val subscriptionInfoBundle = if (activationResult == ActivationResult.SUCCESS) findSubscriptionInfo() else null
        if (subscriptionInfoBundle != null) {
            dialog.showSubscriptionDetails(subscriptionInfoBundle)
        } else {
            dialog.showError(UtilResourceBundle.message("RSP.actErr"))
        }
    }

    override fun onThrowable(error: Throwable) {
        // Failure in run ends the operation just as success does, then logs the error and passes
        // null to showError.
        dialog.handleOperation(false, OperationType.INPUT_SID)
        SubscriptionInfoManager.LOG.warn(error)
        dialog.showError(null)
    }
}
