/*
 * Writes premium repository credentials derived from a subscription key into the Gradle
 * properties, but only if a license check finds addons. It stops early when the properties already
 * hold these credentials, when the check gives no answer or finds no addons, or when other
 * credentials are present and the user declines to overwrite them. A write failure is logged, and
 * a successful write shows a notification.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.functional.computeIfRight
import com.telsaria.studio.backend.util.functional.executeEitherSyncTask
import com.telsaria.studio.intellij.appcomponents.GradlePropertiesEditor
import com.telsaria.studio.intellij.appcomponents.PremiumRepoCredentials
import com.telsaria.studio.intellij.appcomponents.toPropsMap
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

fun applyPremiumCredentials(project: Project?, sid: String) {

    val gradleProps = GradlePropertiesEditor.getInstance()
    val premiumCredentials = toPropsMap(PremiumRepoCredentials.createFromSid(sid))

    if (gradleProps.hasProps(premiumCredentials)) {
        return
    }

    // A null result ends the flow silently; false means the license has no addons.
    val isLicenseValid = checkLicenseValid(project, sid) ?: return

    // Because && binds tighter than ||, this stops if the license is invalid, or if writing would
    // overwrite values and the user refuses. The dialog appears only for a valid license with
    // conflicting properties.
    if (!isLicenseValid
        || !gradleProps.canBeAppliedWithoutOverwrite(premiumCredentials)
        && !confirmOverwrite(project)
    ) {
        return
    }

    writeCredentialsProps(project, gradleProps, premiumCredentials)
}

private fun checkLicenseValid(project: Project?, sid: String) =
    executeEitherSyncTask(
        "Checking License Data",
        project,
        false,
        LicenseItemsFetcher(sid)
    ).computeIfRight(HasAddonsPredicate)

private fun writeCredentialsProps(
    project: Project?,
    gradleProps: GradlePropertiesEditor,
    premiumCredentials: Map<String, String>
) {
    runCatching {
        gradleProps.writeProps(premiumCredentials)
    }.onFailure {
        Logger.getInstance("#writeGradleProps").warn(
            "Could not write premium repo credentials properties",
            it
        )
    }.onSuccess {
        CubaNotificationsManager.showNotification(
            "Your premium repo credentials were successfully saved",
            project
        )
    }
}

private fun confirmOverwrite(project: Project?) = Messages.showYesNoDialog(
    project,
    "Your gradle.properties file contains premium repo credentials that do not correspond to the " +
            "entered subscription key.\n" +
            "Would you like to overwrite them?",
    "Premium Repo Credentials Overwrite",
    Messages.getQuestionIcon()
) == Messages.YES
