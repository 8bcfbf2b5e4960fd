/*
 * Runs a cancellable modal login that blocks while the user signs in through a browser-based
 * authenticator, then stores the returned credentials, publishes a login event on the message bus
 * and shows a logged-in notification. Any failure is first reported through the service and then
 * rethrown, so the task framework calls onThrowable instead of onSuccess, and both forward to the
 * optional callback.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.auth.CubaUserAuthenticator
import com.telsaria.studio.intellij.account.events.LoginEvent
import com.telsaria.studio.intellij.account.events.LoginEventListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ProgressIndicatorEx

internal class BrowserLoginTask(
    private val project: Project?,
    private val service: AccountServiceImpl,
    private val callback: LoginCallback?
): Task.Modal(project, "Please login via opened browser", true) {

    lateinit var browserAuthenticator: CubaUserAuthenticator

    override fun run(indicator: ProgressIndicator) {
        try {
            this.browserAuthenticator = service.authenticatorFactory.createBrowserAuthenticator() as CubaUserAuthenticator
            // The indicator is set up before the blocking authentication call, so the delegate is
            // attached for the whole time the user spends in the browser.
            setupIndicator(indicator)
            val data = browserAuthenticator.startUserAuthentication()
            service.accountCredentialsService.updateCredentials(data)
            service.messageBus.syncPublisher(LoginEventListener.CUBA_LOGIN_TOPIC).onLoginEvent(LoginEvent.Login)
            service.uiFacade.showUserLoggedInNotification(project)
        } catch (e: Exception) {
            service.onLoginError(e, project)
            // Rethrowing makes the framework call onThrowable and skip onSuccess.
            throw e
        }
    }

    private fun setupIndicator(indicator: ProgressIndicator) {
        indicator.isIndeterminate = true
        if (indicator is ProgressIndicatorEx) {
            indicator.addStateDelegate(BrowserLoginIndicatorDelegate(this))
        }
    }

    /**
     * With a null callback, both handlers do nothing.
     */
    override fun onThrowable(error: Throwable) =
        callback?.onError(error) ?: Unit

    override fun onSuccess() =
        callback?.onSuccess() ?: Unit
}
