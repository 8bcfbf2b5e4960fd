/*
 * Keeps the project's gradle.properties in step with a subscription key. The key is turned into a
 * map of premium repo credential properties. The map is written only when it is missing, when the
 * key's license items list at least one add-on, and when either nothing differing would be
 * replaced or the user agrees to overwrite. The license check runs as a synchronous task, and a
 * failed write is logged, not thrown.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.ls.api.LSRequestUtils
import com.telsaria.studio.backend.ls.api.repo.LicenseItemsResponse
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.functional.computeIfRight
import com.telsaria.studio.backend.util.functional.executeEitherSyncTask
import com.telsaria.studio.intellij.appcomponents.GradlePropertiesEditor
import com.telsaria.studio.intellij.appcomponents.PremiumRepoCredentials
import com.telsaria.studio.intellij.appcomponents.toPropsMap
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import org.jetbrains.annotations.CalledInAwt

// Writes premium repo credentials to gradle.properties when the license has add-ons
@CalledInAwt
fun syncPremiumCredentials(project: Project?, subscriptionKey: String) {
    val gradlePropertiesUtil = GradlePropertiesEditor.instance
    val props = PremiumRepoCredentials.createFromSid(subscriptionKey).toPropsMap()
    // When hasProps reports the map as present, no request is made and no dialog is shown.
    if (gradlePropertiesUtil.hasProps(props)) return

    val isValidLicense = isLicenseValid(project, subscriptionKey) ?: return
    // Short-circuit evaluation means confirmOverwrite runs only when the map cannot be applied
    // without overwriting.
    if (isValidLicense && (gradlePropertiesUtil.canBeAppliedWithoutOverwrite(props) || confirmOverwrite(project))) {
        writePremiumCredentials(project, gradlePropertiesUtil, props)
    }
}

private fun isLicenseValid(project: Project?, subscriptionKey: String): Boolean? {
    // A null result makes syncPremiumCredentials return without writing or asking.
    return executeEitherSyncTask("Checking License Data", project, false) { loadLicenseItems(subscriptionKey) }
        .computeIfRight(::hasAddons)
}

private fun writePremiumCredentials(project: Project?, gradlePropertiesUtil: GradlePropertiesEditor, props: Map<String, String>) {
    runCatching { gradlePropertiesUtil.writeProps(props) }
        .onFailure { Logger.getInstance("#writeGradleProps").warn("Could not write premium repo credentials properties", it) }
        .onSuccess { CubaNotificationsManager.showNotification("Your premium repo credentials were successfully saved", project) }
}

private fun confirmOverwrite(project: Project?): Boolean {
    val result = Messages.showYesNoDialog(
        project,
        "Your gradle.properties file contains premium repo credentials that do not correspond to the entered subscription key.\n" +
                "Would you like to overwrite them?",
        "Premium Repo Credentials Overwrite",
        Messages.getQuestionIcon()
    )
    // Only an explicit Yes counts; any other answer keeps the existing values.
    return result == Messages.YES
}

private fun loadLicenseItems(subscriptionKey: String) =
    LSRequestUtils.doWithLsRepo { lsRepo -> lsRepo.getLicenseItems(subscriptionKey) }

/**
 * One add-on is enough: a list with one entry gives true and an empty list gives false.
 */
private fun hasAddons(licenseItems: LicenseItemsResponse) = licenseItems.addons.isNotEmpty()
