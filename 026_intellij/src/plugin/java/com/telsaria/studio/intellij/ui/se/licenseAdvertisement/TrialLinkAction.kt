/*
 * Runnable that opens the license dialog for the project in trial activation mode, then refreshes
 * all of that project's editor notifications so they match the license state after the dialog
 * call.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

import com.telsaria.studio.intellij.ui.license.showLicenseDialog
import com.telsaria.studio.intellij.ui.license.ui.ActivationMode
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorNotifications

internal class TrialLinkAction(
    val type: AdvertiserType,
    val project: Project
) : Runnable {

    override fun run() {
        showLicenseDialog(project, ActivationMode.TRIAL)
        EditorNotifications.getInstance(project).updateAllNotifications()
    }

}
