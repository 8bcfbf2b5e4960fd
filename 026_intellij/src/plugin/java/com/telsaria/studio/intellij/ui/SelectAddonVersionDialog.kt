/*
 * Shows a modal dialog with a combo box listing the given add-on versions, with the first one
 * preselected. The combo box works on VersionInfo entries built from each version's myValue. After
 * the user picks one, selectedVersion maps the chosen entry back to the matching ArtifactVersion
 * by comparing strings.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.UI
import javax.swing.JComponent

class SelectAddonVersionDialog(
    project: Project,
    private val versions: Collection<ArtifactVersion>
) : DialogWrapper(project) {

    /**
     * Null when nothing is selected or when no version's myValue equals the selected entry's
     * visibleName.
     */
    val selectedVersion: ArtifactVersion?
        get() {
            return versionSelector.selectedVersion?.let { findArtifactVersion(it) }
        }

    /**
     * Declared above the init block so the combo box exists before init() calls createCenterPanel.
     */
    private val versionSelector = getVersionSelector()

    init {
        title = "Select Add-on Version to Install"
        // Builds the dialog UI, so title and versionSelector must be set before this call.
        init()
    }

    override fun createCenterPanel(): JComponent? {
        return UI.PanelFactory.panel(versionSelector)
            .withComment("Note that some versions of this add-on might be incompatible with current platform version")
            .withLabel("Version:")
            .createPanel()
    }

    private fun getVersionSelector(): VersionCombobox {
        val versionInfos = versions.map {
            VersionInfo(true, it.myValue)
        }

        val versionCombobox = VersionCombobox.Builder.build(
            false,
            versionInfos
        )

        // Preselects the first entry, so selectedVersion is normally non-null once the dialog
        // opens.
        versionCombobox.selectTheFirstVersion()
        return versionCombobox
    }

    private fun findArtifactVersion(versionInfo: VersionInfo): ArtifactVersion? {
        val versionInfoRawValue = versionInfo.visibleName
        // If two versions share the same myValue, the first one in the collection wins.
        return versions.firstOrNull { it.myValue == versionInfoRawValue }
    }
}
