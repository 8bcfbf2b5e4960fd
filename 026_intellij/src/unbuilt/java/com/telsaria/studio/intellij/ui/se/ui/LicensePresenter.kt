/*
 * Carries out license activation for a view, either from a typed key or as a trial, through
 * LicenseActions. Failures go to IDE dialogs. On success it closes the attached view, if any, and
 * opens the license info. Trial activation has two steps: a trial check that must return a
 * non-blank sid, then the activation with that sid.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.lc.ActivationResult
import com.telsaria.studio.backend.ls.api.RequestFail
import com.telsaria.studio.backend.sm.LazyLogger
import com.telsaria.studio.intellij.ui.subscription.LicenseActions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

class LicensePresenter(private val project: Project) : LicenseActivator {

    /**
     * Null until setView is called; each use is null-safe, so activation still runs without a
     * view, but then nothing gets closed.
     */
    private var view: LicenseView? = null

    override fun setView(view: LicenseView) {
        this.view = view
    }

    override fun activate(key: String) {
        // runCatching turns any exception from activation into a result, so it ends in an error
        // dialog instead of escaping this method.
        val resultDelegation = runCatching {
            LicenseActions.activateLicense(project, key)
        }
        val activationStatus = resultDelegation.getOrNull()
        // Any other result without an exception leaves the view open and shows nothing.
        if (activationStatus == ActivationResult.ACTIVATED) {
            view?.closeView()
            LicenseActions.showLicenseInfo(project)
        }
        resultDelegation.exceptionOrNull()?.let { thr ->
            Messages.showErrorDialog(project, thr.localizedMessage, "Activation Error")
        }
    }

    override fun activateTrial() {
        val key = LicenseActions.getLicenseKey()
        // Folded with the failure handler first and the success handler second.
        val sidResult = LicenseActions.checkTrialLicense(project = project, key = key)
        // null when the trial check failed or no trial activation was started
        val code = sidResult.fold({ f ->
            showRequestFailure(f)
            null
        }) { r ->
            if (r?.available == false) {
                Messages.showWarningDialog(
                    project,
                    "Your trial license for CUBA Studio Premium was already requested and expired",
                    "Trial is not Available"
                )
                null
            } else {

                val studioSid = r?.sid
                if (studioSid.isNullOrBlank()) {
                    // The lazy logger is handed EmptySidLogger, which writes the warning.
                    log.logLazily(EmptySidLogger)
                    showRequestFailure(RequestFail.IncorrectData)
                    null
                } else {
                    LicenseActions.activateTrialLicense(
                        project = project,
                        sid = studioSid,
                        key = key
                    )
                }
            }
        } ?: return
        // Reached only when the activation step was started; its success content is shown before
        // the view closes.
        code.fold({ f ->
            showRequestFailure(f)
        }) { r ->
            LicenseActions.showLicenseInfoDialog(r.content)
            view?.closeView()
            LicenseActions.showLicenseInfo(project)
        }
    }


    /**
     * Shared by both trial steps, so every RequestFail appears under the same dialog title.
     */
    private fun showRequestFailure(fail: RequestFail) {
        Messages.showErrorDialog(project, fail.message, "Trial License Activation Error")
    }

    companion object {

        /**
         * A single logger for the class, used only for the blank-sid warning.
         */
        val log = LazyLogger(Logger.getInstance(LicensePresenter::class.java))
    }

}
