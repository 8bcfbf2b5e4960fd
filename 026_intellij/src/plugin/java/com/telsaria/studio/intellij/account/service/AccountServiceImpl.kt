/*
 * Implements AccountService by delegating to credential, repository, authenticator and UI
 * singletons. Browser login runs as a cancellable modal task: the authenticator's result is stored
 * as credentials, a Login event is published on the application message bus, and a notification is
 * shown. Failures go first to the error handler and then to the optional callback. The user-info
 * dialog fetches the profile in a background task and shows it on the UI thread. The remaining
 * lookups catch any Exception, log it, and return null or nothing, so callers see absence rather
 * than an exception.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.auth.AccountCredentialsService
import com.telsaria.studio.intellij.account.auth.AuthenticatorFactory
import com.telsaria.studio.intellij.account.auth.CubaUserAuthenticator
import com.telsaria.studio.intellij.account.data.entity.LightSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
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
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import com.intellij.util.messages.MessageBus
import com.intellij.util.text.nullize
import java.io.Serializable

internal class AccountServiceImpl : AccountService {
    /**
     * Each access calls getInstance again, so this object keeps no reference of its own.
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
     * Read once at construction; login events are published on this application-level bus.
     */
    override val messageBus: MessageBus = ApplicationManager.getApplication().messageBus

    /**
     * Built once at construction; it turns login failures into dialogs or a re-login prompt.
     */
    private val errorHandler: AccountServiceErrorHandler = createErrorHandler()

    /**
     * Login state is whatever hasCredentials reports; nothing here checks the session against the
     * server.
     */
    override fun isLoggedIn(): Boolean = accountCredentialsService.hasCredentials()

    /**
     * Only the stored credentials are removed; unlike login, no event is published on messageBus.
     */
    override fun logOut() {
        accountCredentialsService.removeCredentials()
    }

    override fun logInViaBrowser(project: Project?, callback: LoginCallback?) {

        // Task.Modal with cancellable true: run executes on a background thread under a modal
        // progress dialog, and onSuccess or onThrowable follows on the UI thread.
        ProgressManager.getInstance().run(object : Task.Modal(project, "Please login via opened browser", true) {
            // Assigned as the first step of run; the cancel hook reads it, and that hook is only
            // installed after the assignment.
            lateinit var browserAuthenticator: CubaUserAuthenticator
            // The failure that run handled; onSuccess hands it to the callback in place of success.
            var loginError: Exception? = null
            override fun run(indicator: ProgressIndicator) {
                try {
                    // If the factory returns a different authenticator type, the cast throws
                    // ClassCastException, and the catch below handles it like any other login
                    // failure.
                    browserAuthenticator = authenticatorFactory.createBrowserAuthenticator() as CubaUserAuthenticator

                    // Must come after the assignment above, because cancel calls
                    // browserAuthenticator.stop() and an uninitialized lateinit would throw.
                    setupIndicator(indicator)
                    val data = browserAuthenticator.startUserAuthentication()
                    val service = accountCredentialsService
                    // Credentials are stored before the event is published, so Login listeners
                    // already see isLoggedIn() return true.
                    service.updateCredentials(data)

                    // syncPublisher calls the listeners synchronously, on this background thread.
                    messageBus.syncPublisher(LoginEventListener.CUBA_LOGIN_TOPIC).onLoginEvent(LoginEvent.Login)
                    uiFacade.showUserLoggedInNotification(project)
                } catch (e: Exception) {
                    // Every Exception is handled here and kept, so onSuccess reports it to the
                    // callback; onThrowable only receives Throwables that are not Exceptions.
                    this@AccountServiceImpl.onLoginError(e, project)
                    loginError = e
                }
            }

            private fun setupIndicator(indicator: ProgressIndicator) {
                // No progress fraction is known, so the dialog shows an indeterminate bar.
                indicator.isIndeterminate = true
                // Only ProgressIndicatorEx accepts state delegates; with any other indicator,
                // cancelling does not stop the authenticator.
                if (indicator is ProgressIndicatorEx) {
                    indicator.addStateDelegate(object : AbstractProgressIndicatorExBase() {
                        override fun cancel() {
                            // Pressing Cancel stops the browser authenticator before the normal
                            // cancel handling runs.
                            browserAuthenticator.stop()
                            super.cancel()
                        }
                    })
                }
            }

            override fun onThrowable(error: Throwable) {
                // Only the callback is told; the error handler does not see these Throwables.
                callback?.onError(error)
            }

            // Also runs when run caught an error: for example, a refused connection shows the
            // connection dialog, sets loginError, and then reaches callback.onError.
            override fun onSuccess() {
                val error = loginError
                if (error != null) callback?.onError(error) else callback?.onSuccess()
            }
        })
    }

    /**
     * The single routing point that both tasks use for login-related failures.
     */
    private fun onLoginError(e: Exception,
                             project: Project?) {
        errorHandler.onLoginError(e, project)
    }

    override fun showUserInfoDialog(project: Project?) {
        // Cancellable background task with no performInBackground option; run executes off the UI
        // thread.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Requesting User Information...", true, null) {
            // Read in onSuccess, which only runs when run finished without throwing, so the
            // property is set by then.
            lateinit var marketplaceProfile: MarketplaceProfile

            override fun run(indicator: ProgressIndicator) {
                // Not wrapped in try, so any failure here propagates to onThrowable below.
                marketplaceProfile = accountDataRepository.getMarketplaceProfile()
                indicator.stop()
            }

            override fun onSuccess() {
                // Defers the dialog to a later UI event instead of showing it inside the task
                // callback.
                ApplicationManager.getApplication().invokeLater {
                    uiFacade.showUserInfoDialog(project, marketplaceProfile)
                }
            }

            override fun onThrowable(error: Throwable) {
                // Expired or invalid sessions get a plain re-login message. Other Exceptions go to
                // the login error handler; for example, an HttpStatusException with code 500
                // becomes "Server returned 500 code". Non-Exception Throwables fall back to the
                // Task default.
                when (error) {
                    is BadUserCredentialsException,
                    is InvalidTokenException -> uiFacade.showErrorMessage("Please re-login", "Login Session Is Expired")
                    is Exception -> this@AccountServiceImpl.onLoginError(error, project)
                    else -> super.onThrowable(error)
                }
            }
        })
    }

    override fun getMarketplaceProfile(): MarketplaceProfile? {
        // Returns null without touching the repository when no credentials are stored.
        return if (!isLoggedIn()) {
            null
        } else try {
            accountDataRepository.getMarketplaceProfile()
        } catch (e: Exception) {
            log.warn("Can't get marketplace profile: ${e.getMessageOrName()}")
            null
        }
    }

    /**
     * Unlike getMarketplaceProfile, no login check is made before calling the repository.
     */
    override fun getTrialAddonDownloadLink(marketplaceLink: String): String? {
        return try {
            accountDataRepository.getTrialAddonDownloadLink(marketplaceLink)
        } catch (e: Exception) {
            log.warn("Can't get trial download link for '$marketplaceLink': ${e.getMessageOrName()}")
            null
        }
    }

    /**
     * The outcome is only logged; nothing is returned or rethrown.
     */
    override fun notifySidUsage(sid: String) {
        try {
            val result = accountDataRepository.sendSidUsageNotification(sid)
            log.info("SID usage notification was sent with '${result.status.name}' status")
        } catch (e: Exception) {
            log.warn("SID usage notification request error: ${e.getMessageOrName()}")
        }
    }

    /**
     * Failures are logged at debug level without the exception and are reported as null.
     */
    override fun getSubscriptionIdBySid(sid: String): String? {
        return try {
            accountDataRepository.getActiveSubscriptionId(sid)
        } catch (e: Exception) {
            log.debug("Can't get SID's subscription id data")
            null
        }
    }

    /**
     * The store repository's LightSubscriptionInfo satisfies the interface's BasicSubscriptionInfo
     * return type.
     */
    override fun getSubscriptionInfoBySid(sid: String): LightSubscriptionInfo? {
        return try {
            storeDataRepo.getLicenseSubscriptionInfo(sid)
        } catch (e: Exception) {
            log.debug("Can't get light license subscription info ", e.message)
            null
        }
    }

    companion object {
        @JvmStatic
        private val log = Logger.getInstance(AccountService::class.java)

        @JvmStatic
        private fun createErrorHandler() = IntellijAccountServiceErrorHandler(LoginUiFacade.getInstance())

        /**
         * nullize turns a null or empty message into null, so the log falls back to the class. For
         * example, message "timeout" logs "timeout", while message "" logs the exception's class;
         * Serializable is the common type of both.
         */
        @JvmStatic
        private fun Exception.getMessageOrName(): Serializable = this.message.nullize() ?: this.javaClass

    }
}
