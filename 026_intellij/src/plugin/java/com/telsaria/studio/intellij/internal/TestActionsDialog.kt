/*
 * A dialog with one button that clears the license advertiser's stored advertisement state through
 * its settings object. It then asks the project's editor notifications to refresh, so any
 * advertisement panels are rebuilt from the reset state.
 */
package com.telsaria.studio.intellij.internal

import com.telsaria.studio.intellij.ui.se.extensions.addConditional
import com.telsaria.studio.intellij.ui.se.extensions.buildPanel
import com.telsaria.studio.intellij.ui.se.licenseAdvertisement.LicenseAdvertiserSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.EditorNotifications
import javax.swing.JButton
import javax.swing.JComponent

class TestActionsDialog(project: Project) : DialogWrapper(project) {
    private val resetAdvertiser = JButton("Reset Studio Premium Advertiser").apply {
        addActionListener {
            val settings = LicenseAdvertiserSettings.getSettings()
            settings.resetAdvertisements()
            EditorNotifications.getInstance(project).updateAllNotifications()
        }
    }

    init {
        title = "Studio Test Actions"

        // DialogWrapper.init() builds the dialog and calls createCenterPanel, so it must run after
        // the title is set. Because resetAdvertiser is declared above this block, Kotlin
        // initializes the button before this point.
        init()
    }

    override fun createCenterPanel(): JComponent? {
        return buildPanel {
            addConditional { resetAdvertiser }
        }
    }
}
