/*
 * Runnable that stores the advertiser type as dismissed, then refreshes the project's editor
 * notifications so they read the new flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

import com.intellij.openapi.project.Project
import com.intellij.ui.EditorNotifications

internal class DismissAdvertiserAction(
    val type: AdvertiserType,
    val project: Project
) : Runnable {

    override fun run() {
        type.setDismissed(true)
        EditorNotifications.getInstance(project).updateAllNotifications()
    }
}
