/*
 * Handles license key and trial activation requests from a bound view, and reports each outcome
 * through IntelliJ message dialogs. bindView should run first: until then the view is null, so a
 * success opens the license info dialog but closes nothing. The trial path first asks whether a
 * trial is available, then activates it with the sid from that response. Failures from either step
 * go through showTrialError.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.backend.license.ActivationResult
import com.telsaria.studio.backend.ls.api.RequestFail
import com.telsaria.studio.backend.sm.DeferredLogger
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.intellij.ui.license.activateLicense
import com.telsaria.studio.intellij.ui.license.activateTrialLicense
import com.telsaria.studio.intellij.ui.license.checkLicenseState
import com.telsaria.studio.intellij.ui.license.checkTrialAvailable
import com.telsaria.studio.intellij.ui.license.getSubscriptionKey
import com.telsaria.studio.intellij.ui.license.showLicenseInfoDialog
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

class LicenseActivationPresenter(private val project: Project) : LicenseActionHandler {
    /**
     * Nullable until bindView is called; every use goes through a safe call.
     */
    private var view: LicenseView? = null

    override fun bindView(view: LicenseView) {
        this.view = view
    }

    /**
     * Exceptions from activateLicense become an error dialog. A result other than SUCCESS leaves
     * the view open and shows nothing.
     */
    override fun activateKey(key: String) {
        runCatching {
            activateLicense(project, key)
        }.onSuccess { result ->
            if (result == ActivationResult.SUCCESS) {
                view?.closeView()
                showLicenseInfoDialog(project)
            }
        }.onFailure { e ->
            Messages.showErrorDialog(project, e.localizedMessage, "Activation Error")
        }
    }

    /**
     * The subscription key is sent with both the availability check and the trial activation.
     */
    override fun requestTrial() {
        val key = getSubscriptionKey()
        val availableResponse = checkTrialAvailable(project, key)
        when (availableResponse) {
            is Either.Left -> this.showTrialError(availableResponse.a)
            is Either.Right -> {
                val response = availableResponse.b
                // A null response is not read as unavailable. It reaches the else branch, where
                // the missing sid ends in an IncorrectData error.
                if (response != null && !response.available) {

                    Messages.showWarningDialog(project, "Your trial license for CUBA Studio Premium was already requested and expired", "Trial is not Available")

                } else {
                    // A null or blank sid, such as "  ", leads to the empty-sid warning and an
                    // IncorrectData error instead of an activation call.
                    val sid = response?.sid
                    if (sid != null && !sid.isBlank()) {
                        val activationResult = activateTrialLicense(project, sid, key)
                        when (activationResult) {
                            is Either.Left -> this.showTrialError(activationResult.a)
                            is Either.Right -> {
                                // checkLicenseState receives the activation content before the
                                // view closes and the info dialog opens.
                                checkLicenseState(activationResult.b.content)

                                view?.closeView()
                                showLicenseInfoDialog(project)
                            }
                        }
                    } else {
                        // The warning is handed to the deferred logger as a function that receives
                        // the Logger, not written directly.
                        logger.log { logEmptySidWarning(it) }
                        showTrialError(RequestFail.IncorrectData)
                    }
                }
            }
        }
    }

    /**
     * The with block makes the failure's message the receiver, so this inside it is that message
     * text.
     */
    private fun showTrialError(result: RequestFail) {
        with(result.message) {
            Messages.showErrorDialog(project, this, "Trial License Activation Error")
        }
    }

    companion object {
        /**
         * One logger shared by all presenter instances. The private helper below writes the
         * empty-sid warning through it.
         */
        val logger: DeferredLogger = DeferredLogger(Logger.getInstance(LicenseActivationPresenter::class.java))

        private fun logEmptySidWarning(logger: Logger) {
            logger.warn("LS sent empty sid value")
        }
    }
}
