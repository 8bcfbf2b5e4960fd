/*
 * Fetches the marketplace profile in the background and, on success, shows it in a dialog. In
 * onThrowable, bad-credential or invalid-token errors ask the user to log in again. Other
 * exceptions go to the service's login error handling, and throwables that are not exceptions fall
 * back to the default handling.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.util.BadUserCredentialsException
import com.telsaria.studio.intellij.account.util.InvalidTokenException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

internal class ShowUserInfoDialogTask(
    private val project: Project?,
    private val service: AccountServiceImpl
): Task.Backgroundable(project, "Requesting User Information...") {
    /**
     * Only run assigns this, and onSuccess follows only a completed run, so the dialog always gets
     * an initialized profile.
     */
    lateinit var marketplaceProfile: MarketplaceProfile

    override fun run(indicator: ProgressIndicator) {
        marketplaceProfile = service.accountDataRepository.getMarketplaceProfile()
        indicator.stop()
    }

    override fun onSuccess() {
        // invokeLater queues the dialog on the UI thread.
        ApplicationManager.getApplication().invokeLater {
            service.uiFacade.showUserInfoDialog(project, marketplaceProfile)
        }
    }

    override fun onThrowable(error: Throwable) {
        when (error) {
            is BadUserCredentialsException, is InvalidTokenException ->
                service.uiFacade.showErrorMessage("Please re-login", "Login Session Is Expired")

            is Exception -> {
                service.onLoginError(error, project)
            }

            else -> super.onThrowable(error)
        }
    }
}
