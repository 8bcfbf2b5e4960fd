/*
 * Drives trial and sid-based license activation for a project and reports outcomes through IDE
 * message dialogs. After a successful activation, a view attached through attachView is closed,
 * and then LicenseViewService.onLicenseActivated runs; without a view only that call runs.
 * requestTrial checks trial availability for this machine, then requests and saves a trial
 * license. activateSid activates an existing sid.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.lc.ActivationMode
import com.telsaria.studio.backend.ls.api.RequestFail
import com.telsaria.studio.backend.ls.api.repo.CheckTrialAvailableResponse
import com.telsaria.studio.backend.sm.SafeLogger
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.intellij.ui.subscription.LicenseViewService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

class TrialLicenseActivator(private val project: Project) : TrialPresenter {

    companion object {
        /**
         * Shared across instances; wraps the IntelliJ logger in SafeLogger.
         */
        val LOG = SafeLogger(Logger.getInstance(TrialLicenseActivator::class.java))
    }

    private var view: TrialView? = null

    override fun attachView(view: TrialView) {
        this.view = view
    }

    override fun activateSid(sid: String) {
        // Any exception from activation turns into an error dialog that shows its localized
        // message.
        runCatching {
            LicenseViewService.activateLicense(project, sid)
        }.onSuccess { mode ->
            if (mode == ActivationMode.ACTIVATED) {
                view?.closeView()
                LicenseViewService.onLicenseActivated(project)
            }
        }.onFailure { e ->
            Messages.showErrorDialog(project, e.localizedMessage, "Activation Error")
        }
    }

    override fun requestTrial() {
        val machineId = LicenseViewService.getMachineId()
        // Either.Left carries a RequestFail; Right carries a response that may be null.
        val availabilityResult = LicenseViewService.checkTrialAvailable(project, machineId)
        if (availabilityResult is Either.Left) {
            val failure = availabilityResult.a
            showFailure(failure)
        }
        if (availabilityResult is Either.Right) {
            val availabilityResponse: CheckTrialAvailableResponse? = availabilityResult.b
            // A null response falls to the else branch, where its null sid is reported as
            // IncorrectData; only an explicit unavailable answer shows the warning.
            if (availabilityResponse != null && !availabilityResponse.available) {
                Messages.showWarningDialog(project, "Your trial license for CUBA Studio Premium was already requested and expired","Trial is not Available");
            } else {
                val sid = availabilityResponse?.sid
                // Blank sids, such as whitespace only, count as missing too.
                if (sid == null || sid.isBlank()) {
                    LOG.log(LogEmptySidAction)
                    showFailure(RequestFail.IncorrectData)
                } else {
                    // The machineId used for the availability check is sent again with this
                    // request.
                    val result = LicenseViewService.requestTrialLicense(project, sid, machineId)
                    if (result is Either.Left) {
                        val failure = result.a
                        showFailure(failure)
                    }
                    if (result is Either.Right) {
                        val licenseInfoResponse = result.b
                        // The license is saved before the view closes and before
                        // onLicenseActivated runs.
                        LicenseViewService.saveLicense(licenseInfoResponse.content)
                        view?.closeView()
                        LicenseViewService.onLicenseActivated(project)
                    }
                }
            }
        }
    }

    private fun showFailure(fail: RequestFail) {
        Messages.showErrorDialog(project, fail.message, "Trial License Activation Error")
    }
}
