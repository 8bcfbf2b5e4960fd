/*
 * Loads subscription data inside a cancellable modal progress task and delivers it through an
 * abstract callback. The background run fills one Result in place. On normal completion, onSuccess
 * passes that same object to onResult, while any thrown error shows a notification instead.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

abstract class SubscriptionInfoTask(project: Project?): Task.Modal(project, "Retrieving subscription information...", true) {
    companion object {
        fun loadSubscriptionInfo(project: Project? , onSuccess: (Result) -> Unit) =

                ProgressManager.getInstance().run(object : SubscriptionInfoTask(project) {
                    override fun onResult( result: Result) {
                        onSuccess(result)
                    }
                })
    }


    private val result = Result()

    override fun run(indicator: ProgressIndicator) {
        // A null profile leaves availableTrialAddons null rather than empty.
        AccountService.getInstance().getMarketplaceProfile()?.let {
            result.availableTrialAddons = it.availableTrialAddons
        }
        result.subscriptionInfoBundle = findSubscriptionInfo()
        result.trialStudioAllowed = isFreeEdition()

    }

    override fun onSuccess() {

        onResult(result)
    }

    abstract fun onResult( result: Result)

    /**
     * onResult is not called on this path, so callers receive no result.
     */
    override fun onThrowable(error: Throwable) {
        CubaNotificationsManager.showNotification("Subscription Information Error")
    }


}
