/*
 * Removes the current subscription in a cancellable background task, then updates the dialog. run
 * calls the backend off the UI thread and records whether the license is now trial or free. The
 * success and failure callbacks both end the dialog's REMOVE_SUBSCRIPTION operation, then use that
 * flag to choose which input form to show. Only success publishes the deactivation event and shows
 * a notification.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.intellij.ui.se.ui.OperationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

class RemoveSubscriptionTask(internal val dialog: SubscriptionInfoManager.ManagedSubscriptionDialog,
                             project: Project?,
                             text: String) : Task.Backgroundable(project, text, true, null) {
    /**
     * Volatile because run writes this on a background thread, and the callbacks read it on
     * another thread.
     */
    @Volatile
    private var freeEdition: Boolean = false

    override fun run(indicator: ProgressIndicator) {
        dialog.manager.appStudioUtils.removeSubscription()
        // Read after removal so it reflects the license state that results.
        freeEdition = isFreeEdition()
    }

    override fun onSuccess() {
        // Listeners on the message bus hear of the deactivation before the dialog is updated.
        project.messageBus.syncPublisher(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC).subscriptionDeactivated()
        dialog.handleOperation(false, OperationType.REMOVE_SUBSCRIPTION)
        dialog.showInputSubscription(freeEdition)
        CubaNotificationsManager.showNotification(UtilResourceBundle.message("SI.subRemd"), project)
    }

    /**
     * If removeSubscription threw, freeEdition still holds its default of false.
     */
    override fun onThrowable(error: Throwable) {
        dialog.handleOperation(false, OperationType.REMOVE_SUBSCRIPTION)
        SubscriptionInfoManager.LOG.error(error)
        dialog.showInputSubscription(freeEdition)
    }
}
