/*
 * Top-level functions, exposed to Java as LicenseManager, open the activation or license-info
 * dialogs, activate, remove and check a subscription, and query trial availability and trial
 * activation. Stored subscription state is read through StudioManager and changed through
 * AppStudioUtils. Server calls go through LSRequestUtils, and their list of failed executions is
 * collapsed into one RequestFail. A successful activation or removal publishes an application
 * message-bus event and shows a notification. A successful activation also passes the key to
 * syncPremiumCredentials.
 */
@file:JvmName("LicenseManager")

package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.license.ActivationResult
import com.telsaria.studio.backend.ls.api.LSRequestUtils
import com.telsaria.studio.backend.ls.api.RequestFail
import com.telsaria.studio.backend.ls.api.concludeRequestFail
import com.telsaria.studio.backend.ls.api.repo.CheckTrialAvailableResponse
import com.telsaria.studio.backend.ls.api.repo.LicenseInfoResponse
import com.telsaria.studio.backend.ls.api.repo.LicenseItemsResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.Execution
import com.telsaria.studio.backend.util.functional.executeThrowableSyncTask
import com.telsaria.studio.backend.util.functional.mapLeft
import com.telsaria.studio.intellij.ui.license.ui.ActivationMode
import com.telsaria.studio.intellij.ui.license.ui.LicenseActivationPresenter
import com.telsaria.studio.intellij.ui.license.ui.LicenseDialog
import com.telsaria.studio.intellij.ui.license.ui.LicenseInfo
import com.telsaria.studio.intellij.ui.license.ui.SubscriptionViewHostImpl
import com.telsaria.studio.intellij.ui.license.ui.TrialLicenseDialog
import com.telsaria.studio.intellij.ui.license.ui.create
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import org.jetbrains.annotations.CalledInAwt

/**
 * The choice rests on local state alone. A call with only a project argument resolves to this
 * overload, not to the defaulted one below, so it opens the info dialog whenever subscription info
 * is stored.
 */
@CalledInAwt
fun showLicenseDialog(project: Project) {
    if (hasActiveLicense()) {
        showLicenseInfoDialog(project)
    } else {
        showLicenseDialog(project, ActivationMode.KEY)
    }
}

@CalledInAwt
fun showLicenseDialog(project: Project, activationMode: ActivationMode = ActivationMode.KEY) {
    // The presenter is bound to the dialog only after the dialog is built, because the dialog
    // takes the presenter in its constructor; the modes are set before show() so the dialog opens
    // in activationMode.
    val presenter = LicenseActivationPresenter(project)
    val dialog = TrialLicenseDialog(project, presenter)
    presenter.bindView(dialog)
    dialog.showMode(ActivationMode.KEY)
    dialog.showMode(activationMode)
    dialog.show()
}

@CalledInAwt
fun showLicenseInfoDialog(project: Project) {
    // Without stored subscription info, an error dialog appears and the function returns before
    // any request is made.
    val subscriptionInfo = StudioManager.getInstance().getSubscriptionInfo()
        ?: return Messages.showErrorDialog(project, "CUBA Studio Premium license is not activated", "No License Info")

    val licenseInfo = LicenseInfo.create(subscriptionInfo)
    // The request is optional. On Right, the info built from offline data gains the server's
    // add-ons and studioIncluded flag. On Left, only a warning is logged and the dialog shows the
    // offline data alone.
    val fullLicenseItemsResult = LSRequestUtils.doWithLsRepoSync(project, "Requesting License Data", false) { lsRepo ->
        requestLicenseItems(subscriptionInfo, lsRepo)
    }
    if (fullLicenseItemsResult is Either.Right) {
        val fullLicenseItems = fullLicenseItemsResult.b
        licenseInfo.addons.addAll(fullLicenseItems.addons)
        licenseInfo.studioIncluded = fullLicenseItems.studioIncluded
    }
    if (fullLicenseItemsResult is Either.Left) {
        Logger.getInstance("#showLicenseInfoDialog").warn("Could not fetch full license data from LS. Only offline data is used.")
    }

    val view = SubscriptionViewHostImpl(project)
    val dialog = LicenseDialog(project, licenseInfo, view)
    // The host needs the dialog, which only exists after it is built with the host, so the
    // reference is set here.
    view.view = dialog
    // Showing is queued on the application, so this function returns before the dialog appears.
    ApplicationManager.getApplication().invokeLater { showInfoDialog(dialog) }
}

@CalledInAwt
fun removeLicense(project: Project) {
    // Exceptions from removal are captured, not thrown. The event and notification follow only a
    // success, and a failure is logged; in both cases the activation dialog reopens in KEY mode.
    val result = runCatching { getAppStudioUtils().removeSubscription() }
    if (result.isSuccess) {
        ApplicationManager.getApplication().messageBus
            .syncPublisher(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC)
            .subscriptionDeactivated()
        CubaNotificationsManager.showNotification(UtilResourceBundle.message("SI.subRemd"), project)
    }
    result.exceptionOrNull()?.let { Logger.getInstance("#removeLicense").warn("Remove license error", it) }
    showLicenseDialog(project, ActivationMode.KEY)
}

@CalledInAwt
fun activateLicense(project: Project, sid: String): ActivationResult {
    // Activation goes through AppStudioUtils, not the LS repository. Any result other than SUCCESS
    // shows a warning carrying its errorMessage, and the result is returned in every case.
    val activationResult = executeThrowableSyncTask("Activating", project, false) {
        activateOffline(sid)
    }
    when (activationResult) {
        ActivationResult.SUCCESS -> {
            ApplicationManager.getApplication().messageBus
                .syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC)
                .subscriptionActivated()
            CubaNotificationsManager.showNotification(UtilResourceBundle.message("RSP.actSuc"), project)
            // The LAN usage broadcaster (StudioUBSender, StudioUBReceiver) is not started here, so nothing is broadcast.
            syncPremiumCredentials(project, sid)
        }
        else -> {
            CubaNotificationsManager.showNotification(
                UtilResourceBundle.message("RSP.actErr"),
                activationResult.errorMessage,
                NotificationType.WARNING,
                project,
                true
            )
        }
    }
    return activationResult
}

@CalledInAwt
fun checkTrialAvailable(project: Project?, sid: String): Either<RequestFail, CheckTrialAvailableResponse> {
    // mapLeft turns the list of failed executions into one RequestFail and leaves a Right response
    // as it is.
    return LSRequestUtils.doWithLsRepoSync(project, "Check Trial License State", false) { lsRepo ->
        requestTrialCheck(sid, lsRepo)
    }.mapLeft(::concludeFailure)
}

@CalledInAwt
fun activateTrialLicense(
    project: Project,
    sid: String,
    orgName: String
): Either<RequestFail, LicenseInfoResponse> {
    // Failures are collapsed the same way as in checkTrialAvailable.
    val result = LSRequestUtils.doWithLsRepoSync(project, "Activate Trial License", false) { lsRepo ->
        requestTrialActivation(sid, orgName, lsRepo)
    }

    // A response without decoded license data is treated as incorrect data
    return when (result) {
        is Either.Left -> result.mapLeft(::concludeTrialFailure)
        is Either.Right -> if (result.b.decoded != null) result else Either.Left(RequestFail.IncorrectData)
    }
}

@CalledInAwt
fun checkLicenseState(sid: String): ActivationResult {
    // Returns the verdict of AppStudioUtils for sid without publishing an event or showing a
    // notification.
    return getAppStudioUtils().checkLicense(sid)
}

fun getSubscriptionKey(): String = getStudioManager().getSubscriptionKey()

/**
 * The license counts as active when subscription info is stored; no server check is made.
 */
fun hasActiveLicense(): Boolean = getStudioManager().getSubscriptionInfo() != null

private fun getStudioManager(): StudioManager = StudioManager.getInstance()

private fun getAppStudioUtils() = AppStudioUtils.getInstance()

private fun requestLicenseItems(
    subscriptionInfo: SubscriptionInfo,
    lsRepo: LsRepo
): Either<Exception, LicenseItemsResponse> {
    // The sid stored in the subscription info is the license id passed to getLicenseItems.
    val licenseId = subscriptionInfo.getSid()
    return lsRepo.getLicenseItems(licenseId)
}

private fun showInfoDialog(dialog: LicenseDialog) {
    dialog.show()
}

private fun activateOffline(sid: String): ActivationResult {
    return getAppStudioUtils().activate(sid)
}

private fun requestTrialCheck(
    sid: String,
    lsRepo: LsRepo
): Either<Exception, CheckTrialAvailableResponse> {
    return lsRepo.checkTrialAvailable(sid)
}

/**
 * Collapses the list of failed executions from a repository call into a single RequestFail.
 */
private fun concludeFailure(failData: List<Execution<LsRepo, Exception>>): RequestFail {
    return failData.concludeRequestFail()
}

private fun requestTrialActivation(
    sid: String,
    orgName: String,
    lsRepo: LsRepo
): Either<Exception, LicenseInfoResponse> {
    return lsRepo.activateStudioTrial(sid, orgName)
}

private fun concludeTrialFailure(
    failData: List<Execution<LsRepo, Exception>>
): RequestFail {
    return failData.concludeRequestFail()
}
