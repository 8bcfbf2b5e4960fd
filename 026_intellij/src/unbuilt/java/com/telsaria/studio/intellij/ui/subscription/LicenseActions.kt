/*
 * These functions open license dialogs, activate, remove and validate keys, and check or activate
 * trial licenses. License state is read from StudioManager and key operations go through
 * AppStudioUtils. License-server calls run synchronously through doWithLsRepoSync and come back as
 * Either values, with failures converted by concludeRequestFail. Successful activation and removal
 * publish on the application message bus and then show a notification.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.events.SubscriptionActivatedListener
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener
import com.telsaria.studio.backend.lc.LicenseStatus
import com.telsaria.studio.backend.ls.api.RequestFail
import com.telsaria.studio.backend.ls.api.concludeRequestFail
import com.telsaria.studio.backend.ls.api.doWithLsRepoSync
import com.telsaria.studio.backend.ls.api.repo.CheckTrialAvailableResponse
import com.telsaria.studio.backend.ls.api.repo.LicenseInfoResponse
import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.backend.um.StudioUBReceiver
import com.telsaria.studio.backend.um.StudioUBSender
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.executeThrowableSyncTask
import com.telsaria.studio.backend.util.functional.mapLeft
import com.telsaria.studio.intellij.ui.se.ui.ActivationDialog
import com.telsaria.studio.intellij.ui.se.ui.ActivationMode
import com.telsaria.studio.intellij.ui.se.ui.LicenseDialog
import com.telsaria.studio.intellij.ui.se.ui.LicenseInfo
import com.telsaria.studio.intellij.ui.se.ui.LicensePresenter
import com.telsaria.studio.intellij.ui.se.ui.ProjectActivationDialogHost
import com.telsaria.studio.intellij.ui.se.ui.build
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import org.jetbrains.annotations.CalledInAwt

@CalledInAwt
fun showLicenseDialog(project: Project) {
    // An active license opens the info dialog; without one the activation dialog opens instead.
    if (hasLicense()) {
        showLicenseInfo(project)
    } else {
        openLicenseDialog(project)
    }
}

@CalledInAwt
fun openLicenseDialog(project: Project, mode: ActivationMode = ActivationMode.KEY) {
    val presenter = LicensePresenter(project)

    val dialog = ActivationDialog(project, presenter)
    presenter.setView(dialog)

    // KEY mode is always shown first and the requested mode second; when the mode is KEY, the
    // second call repeats the first.
    dialog.showMode(ActivationMode.KEY)
    dialog.showMode(mode)

    dialog.show()
}

private fun getAppStudioUtils(): AppStudioUtils {
    return AppStudioUtils.getInstance()
}

@CalledInAwt
fun showLicenseInfo(project: Project) {
    val licenseRaw = getStudioManager().getLicenseData()
    if (licenseRaw == null) {
        // Without stored license data the function stops here, before any server request is made.
        Messages.showErrorDialog(project, "CUBA Studio Premium license is not activated", "No License Info")
        return
    }

    val info = LicenseInfo.build(licenseRaw)

    // Runs synchronously. On success the server's addons are appended to the offline ones and
    // studioIncluded is overwritten. On failure a warning is logged and the dialog still opens
    // with only the data from LicenseInfo.build.
    doWithLsRepoSync(project, "Requesting License Data") {
        this.getLicenseItems(licenseRaw.subscriptionKey)
    }.then {
        info.addons.addAll(it.addons)
        info.studioIncluded = it.studioIncluded
    }.orElse {
        Logger.getInstance("#showLicenseInfoDialog").warn("Could not fetch full license data from LS. Only offline data is used.")
    }

    val host = ProjectActivationDialogHost(project)

    val dialog = LicenseDialog(project, info, host)
    host.setView(dialog)

    // The dialog is shown in a later event through invokeLater rather than inside the current
    // call.
    ApplicationManager.getApplication().invokeLater { showLicenseInfoDialog(dialog) }
}

private fun showLicenseInfoDialog(dialog: LicenseDialog) {
    dialog.show()
}

@CalledInAwt
fun removeLicense(project: Project) {
    // A failed deactivation is only logged: no event is published and no notification is shown.
    runCatching {
        getAppStudioUtils().deactivateLicense()
    }.onSuccess {
        ApplicationManager.getApplication().messageBus
                .syncPublisher(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC)
                .subscriptionDeactivated()

        CubaNotificationsManager.showNotification(UtilResourceBundle.message("SI.subRemd"), project)
    }.onFailure {
        Logger.getInstance("#removeLicense").warn("Remove license error", it)
    }

    // The activation dialog opens whether or not deactivation succeeded.
    openLicenseDialog(project)
}

@CalledInAwt
fun activateLicense(project: Project, key: String): LicenseStatus {
    val status = executeThrowableSyncTask("Activating", project, false) {
        getAppStudioUtils().activate(key)
    }

    // Only SUCCESS publishes the activation event, starts the sender and receiver, and applies
    // premium credentials with the same key. WARNING and any other status only show a
    // notification.
    if (status === LicenseStatus.SUCCESS) {
        ApplicationManager.getApplication().messageBus
                .syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC)
                .subscriptionActivated()

        CubaNotificationsManager.showNotification(UtilResourceBundle.message("RSP.actSuc"), project)
        StudioUBSender.getInstance().start()
        StudioUBReceiver.getInstance().start()
        PremiumCredentialsApplier.applyPremiumCredentials(project, key)
    } else {
        // The title is "Warning" for WARNING and a bundle message otherwise. Both cases use
        // NotificationType.WARNING with the status message as the body. The status is returned
        // either way.
        CubaNotificationsManager.showNotification(if (status === LicenseStatus.WARNING) "Warning" else UtilResourceBundle.message("RSP.actErr"),
                status.getMessage(), NotificationType.WARNING, project, true)
    }

    return status
}

@CalledInAwt
fun checkTrialLicense(project: Project?, key: String): Either<RequestFail, CheckTrialAvailableResponse> {
    // The project may be null here, unlike the other server calls.
    return doWithLsRepoSync(project, "Check Trial License State") {
        this.checkTrialAvailable(key)
    }.mapLeft(::concludeRequestFail)
}

@CalledInAwt
fun activateTrialLicense(project: Project, trialKey: String, trialName: String): Either<RequestFail, LicenseInfoResponse> {
    val result = doWithLsRepoSync(project, "Activate Trial License") {
        this.activateStudioTrial(trialKey, trialName)
    }
    return when (result) {
        is Either.Left -> result.mapLeft(::concludeRequestFail)
        is Either.Right -> if (result.b.decoded != null) result else Either.Left(RequestFail.IncorrectData)
    }
}

@CalledInAwt
fun validateLicenseKey(key: String): LicenseStatus {
    // Only checks the key. Nothing is activated, published or stored.
    return getAppStudioUtils().validate(key)
}

fun getLicenseKey(): String {
    return getStudioManager().getLicenseKey()
}

fun hasLicense(): Boolean {
    // The answer depends only on whether an active license object exists, not on its status.
    return getStudioManager().getActiveLicense() != null
}

private fun getStudioManager(): StudioManager {
    return StudioManager.getInstance()
}
