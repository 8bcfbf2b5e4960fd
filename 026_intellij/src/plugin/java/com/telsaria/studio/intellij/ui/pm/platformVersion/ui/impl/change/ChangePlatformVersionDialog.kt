/*
 * Shows a compact dialog for choosing a platform version, whose content comes from a
 * PlatformVersionView that shares the dialog's view model. Builder first creates the view model
 * from the current version, the offered versions and an optional preselection, then creates the
 * dialog around it. The chosen version and the stable-only flag are exposed from the view model
 * through delegated properties. Validation stops the dialog from being confirmed while no version
 * is selected.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.telsaria.studio.backend.util.functional.anotherProperty
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

class ChangePlatformVersionDialog(
        project: Project,
        private val viewModel: ChangePlatformVersionViewModel
) : DialogWrapper(project) {

    /**
     * Passed to the view so it can ask for a resize; invokeLater defers the resize to a later
     * event on the UI thread instead of running it inside the view's callback.
     */
    private val pack: () -> Unit = {
        ApplicationManager.getApplication().invokeLater { packSize() }
    }
    /**
     * Must be initialized before the init block, because init() calls createCenterPanel, which
     * reads view.
     */
    private val view = PlatformVersionView(pack, viewModel)

    init {
        title = "Change Platform Version"
        init()
    }

    private fun packSize() {
        setSize(0, 0)
    }

    override fun createCenterPanel(): JComponent? {
        return view.presentationComponent
    }

    override fun getStyle(): DialogStyle {
        return DialogStyle.COMPACT
    }

    val selectedVersion: VersionInfo? by anotherProperty(viewModel::selectedVersion)
    val isStableOnly: Boolean by anotherProperty(viewModel::stableOnly)

    override fun doValidate(): ValidationInfo? {
        // A null selection, which Builder produces when no version was requested, keeps this error
        // shown until the user picks a version.
        return if (viewModel.selectedVersion == null) {
            ValidationInfo("Please select version", view.versionsCombobox)
        } else {
            null
        }

    }

    object Builder {
        fun build(project: Project, currentVersion: String, stableOnly: Boolean,
                  versions: List<VersionInfo> = emptyList(),
                  selectedVersion: String? = null
        ): ChangePlatformVersionDialog {
            val info: VersionInfo? = if (selectedVersion != null) {
                selectVersion(selectedVersion, currentVersion, versions)
            } else {
                null
            }
            val model = ChangePlatformVersionViewModel(project, currentVersion, info, versions, stableOnly)
            return ChangePlatformVersionDialog(project, model)
        }

        // Falls back to the current version when the requested one is not in the list
        private fun selectVersion(selectedVersion: String, currentVersion: String, versions: List<VersionInfo>): VersionInfo? {
            return versions.find { it.visibleName == selectedVersion }
                    ?: versions.find { it.visibleName == currentVersion }
        }
    }

}
