/*
 * Opens a manual test dialog around a VersionCombobox that is filled from the sample lists in the
 * companion file. A label shows the current version name, a checkbox switches the combobox's
 * stableOnly filter, and two buttons replace its version list with one of the two sample models.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion

import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox
import com.telsaria.studio.intellij.ui.se.extensions.addLabeled
import com.telsaria.studio.intellij.ui.se.extensions.addRow
import com.telsaria.studio.intellij.ui.se.extensions.button
import com.telsaria.studio.intellij.ui.se.extensions.horizontalPanel
import com.telsaria.studio.intellij.ui.se.extensions.panel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.dialog

/**
 * "TestVersions" is the text the action system shows for this action.
 */
class VersionComboBoxTestAction : AnAction("TestVersions") {
    override fun actionPerformed(e: AnActionEvent) {
        // A new panel and combobox are built on every invocation, so nothing carries over from one
        // opening of the dialog to the next.
        dialog("Test", panel {
            addLabeled("Current version", JBLabel(currentVersionName))
            // The selected and current versions both come from the same sample entry, 7.0.1, so
            // the box opens on the current version.
            val combobox = VersionCombobox.Builder.build(
                stableOnly = true,
                versions = myVersions1,
                selectedVersion = currentVersionInfo,
                currentVersion = currentVersionName
            )
            addRow(combobox)

            // Starts checked to match the stableOnly = true passed to build; every change pushes
            // the new state into the combobox.
            addRow(JBCheckBox("Stable only", true).apply {
                addChangeListener {
                    combobox.stableOnly = isSelected
                }
            })

            // Both buttons act on the combobox built above, through its captured reference.
            addRow(horizontalPanel {
                add(button("Model 1") {
                    combobox.setVersions(myVersions1)
                })
                // Model 2 holds only the eight 6.1.x releases, all flagged false.
                add(button("Model 2") {
                    combobox.setVersions(myVersions2)
                })
            })
        }).show()
    }
}
