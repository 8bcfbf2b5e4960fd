/*
 * Implements the account service by handing credential storage, remote data fetching and
 * user-facing messages to singletons that are looked up on every access. Browser login runs as a
 * cancellable modal task. It authenticates, stores the returned credentials, publishes a login
 * event on the application message bus, notifies the user, then reports to the optional callback.
 * The user info dialog loads the profile in a background task and sends failures either to a
 * re-login message or to the shared error handler. The remaining lookup methods catch any
 * Exception, log it, and return null or nothing.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.auth.AuthenticatorFactory
import com.telsaria.studio.intellij.account.auth.CubaUserAuthenticator
import com.telsaria.studio.intellij.account.data.entity.LightSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.SubscriptionIdData
import com.telsaria.studio.intellij.account.data.service.AccountDataRepository
import com.telsaria.studio.intellij.account.data.service.StoreDataRepository
import com.telsaria.studio.intellij.account.events.LoginEvent
import com.telsaria.studio.intellij.account.events.LoginEventListener
import com.telsaria.studio.intellij.account.ui.LoginUiFacade
import com.telsaria.studio.intellij.account.util.BadUserCredentialsException
import com.telsaria.studio.intellij.account.util.InvalidTokenException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import com.intellij.util.messages.MessageBus
import com.intellij.util.text.nullize
import java.io.Serializable

internal class AccountServiceImpl : AccountService {

    override val messageBus: MessageBus
    private val errorHandler: AccountServiceErrorHandler

    /**
     * The application-wide bus is used, so LoginEvent publications go to application-level
     * subscribers.
     */
    init {
        val application = ApplicationManager.getApplication()
        messageBus = application.messageBus

        errorHandler = createErrorHandler()
    }

    /**
     * Built once at construction with the UI facade resolved at that moment; the same handler then
     * serves every login and info-dialog failure.
     */
    private fun createErrorHandler(): IntellijAccountServiceErrorHandler {
        return IntellijAccountServiceErrorHandler(uiFacade)
    }

    /**
     * These getters call getInstance() on each access instead of caching the result.
     */
    private val accountCredentialsService: AccountCredentialsService
        get() = AccountCredentialsService.getInstance()

    val accountDataRepository: AccountDataRepository
        get() = AccountDataRepository.getInstance()

    private val uiFacade: LoginUiFacade
        get() = LoginUiFacade.getInstance()

    private val authenticatorFactory: AuthenticatorFactory
        get() = AuthenticatorFactory.getInstance()

    private val storeDataRepo: StoreDataRepository
        get() = StoreDataRepository.getInstance()

    /**
     * Login state comes only from the credential store; nothing remote is checked here.
     */
    override fun isLoggedIn() = accountCredentialsService.hasCredentials()

    /**
     * Only removes stored credentials; unlike login, no event is published on the message bus.
     */
    override fun logOut() {
        accountCredentialsService.removeCredentials()
    }

    override fun logInViaBrowser(project: Project?, callback: LoginCallback?) {
        // The third argument makes the modal task cancellable, which is what lets the cancel hook
        // in setupIndicator fire.
        object : Task.Modal(project, "Please login via opened browser", true) {
            /**
             * Assigned before setupIndicator installs the cancel delegate that reads it, so the
             * delegate never sees it uninitialised.
             */
            lateinit var browserAuthenticator: CubaUserAuthenticator

            override fun run(indicator: ProgressIndicator) {
                try {
                    browserAuthenticator = authenticatorFactory.createBrowserAuthenticator() as CubaUserAuthenticator
                    setupIndicator(indicator)
                    val data = browserAuthenticator.startUserAuthentication()
                    // Credentials are stored before the event is published, so listeners reacting
                    // to the login already find them in place.
                    accountCredentialsService.updateCredentials(data)
                    messageBus.syncPublisher(LoginEventListener.CUBA_LOGIN_TOPIC).onLoginEvent(LoginEvent.Login)
                    uiFacade.showUserLoggedInNotification(project)
                } catch (e: Exception) {
                    // The error handler is told first, before the task's own failure path runs.
                    onLoginError(e, project)
                    // Rethrown, so onThrowable reports the failure to the callback.
                    throw e
                }
            }

            private fun setupIndicator(indicator: ProgressIndicator) {
                with(indicator) {
                    // Indeterminate because waiting on the browser has no measurable progress.
                    isIndeterminate = true
                }

                // Cancelling the progress also stops the browser authentication
                if (indicator is ProgressIndicatorEx) {
                    indicator.addStateDelegate(object : AbstractProgressIndicatorExBase() {
                        override fun cancel() {
                            browserAuthenticator.stop()

                            super.cancel()
                        }
                    })
                }
            }

            /**
             * Runs when run throws; with a null callback, the error handler call in run is the
             * only reporting.
             */
            override fun onThrowable(error: Throwable) {
                callback?.onError(error)
            }

            /**
             * Called after run completes without throwing.
             */
            override fun onSuccess() {
                callback?.onSuccess()
            }
        }.queue()
    }

    private fun onLoginError(e: Exception, project: Project?) {
        errorHandler.onLoginError(e, project)
    }

    override fun showUserInfoDialog(project: Project?) {
        // Background task: the fetch runs off the UI thread, while onSuccess and onThrowable run
        // on the UI thread afterwards.
        object : Task.Backgroundable(project, "Requesting User Information...") {
            /**
             * Read only in onSuccess, which runs only after run has assigned it without throwing.
             */
            lateinit var marketplaceProfile: MarketplaceProfile

            override fun run(indicator: ProgressIndicator) {
                marketplaceProfile = accountDataRepository.getMarketplaceProfile()
                indicator.stop()
            }

            override fun onSuccess() {
                // Deferred with invokeLater, so the dialog opens in a later UI event rather than
                // inside the task's completion callback.
                ApplicationManager.getApplication().invokeLater({
                    uiFacade.showUserInfoDialog(project, marketplaceProfile)
                })
            }

            override fun onThrowable(error: Throwable) {
                // Rejected credentials or tokens get a re-login message. Any other Exception goes
                // to the shared login error handler. Throwables that are not Exceptions fall back
                // to the default task handling.
                when (error) {
                    is BadUserCredentialsException, is InvalidTokenException -> {
                        uiFacade.showErrorMessage(
                                "Please re-login",
                                "Login Session Is Expired")
                    }
                    is Exception -> onLoginError(error, project)
                    else -> super.onThrowable(error)
                }
            }
        }.queue()
    }

    override fun getMarketplaceProfile(): MarketplaceProfile? {
        return try {
            accountDataRepository.getMarketplaceProfile()
        } catch (e: Exception) {
            log.warn("Can't get marketplace profile: ${e.messageOrName}")
            null
        }
    }

    override fun getTrialAddonDownloadLink(marketplaceLink: String): String? {
        return try {
            accountDataRepository.getTrialAddonDownloadLink(marketplaceLink)
        } catch (e: Exception) {
            log.warn("Can't get trial download link for '$marketplaceLink': ${e.messageOrName}")
            null
        }
    }

    /**
     * Never throws: both a null response and any exception are only logged.
     */
    override fun notifySidUsage(sid: String) {
        try {
            val result = accountDataRepository.sendSidUsageNotification(sid)
            if (result != null) {
                log.info("SID usage notification was sent with '${result.status.name}' status")
            } else {
                log.warn("No response for sid usage notification")
            }
        } catch (e: Exception) {
            log.warn("SID usage notification request error: ${e.messageOrName}")
        }
    }

    override fun getSubscriptionIdBySid(sid: String): SubscriptionIdData? {
        return try {
            accountDataRepository.getActiveSubscriptionId(sid)
        } catch (e: Exception) {
            // Logged at debug level without the exception, whereas getSubscriptionInfoBySid passes
            // the exception along for a stack trace.
            log.debug("Can't get SID's subscription id data")
            null
        }
    }

    override fun getSubscriptionInfoBySid(sid: String): LightSubscriptionInfo? {
        return try {
            // This lookup goes to the store repository, not the account repository used by the
            // other methods.
            storeDataRepo.getLicenseSubscriptionInfo(sid)
        } catch (e: Exception) {
            log.debug("Can't get light license subscription info", e)
            null
        }
    }

    /**
     * Yields the message unless nullize turns it to null, as it does for an empty string, and
     * otherwise the exception's class. For example, a message of "" logs as something like "class
     * java.io.IOException". The type is Serializable because String and Class share it as a
     * supertype.
     */
    private val Exception.messageOrName: Serializable
        get() = this.message.nullize() ?: this::class.java

    companion object {
        /**
         * The logger category is the interface class, so entries appear under AccountService; one
         * logger is shared by all instances.
         */
        private val log = Logger.getInstance(AccountService::class.java)
    }
}
