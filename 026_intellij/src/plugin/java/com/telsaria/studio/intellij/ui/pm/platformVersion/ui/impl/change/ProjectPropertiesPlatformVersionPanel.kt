/*
 * Shows the project's platform version as a clickable label plus a "Change..." link, and lets the
 * user pick another version through ChangePlatformVersionDialog. Repository lookups fill
 * versionsModel, and an empty model disables both controls. Every write to selectedVersion
 * recolours the label, and onVersionChange fires only when the value differs.
 * updateAvailableVersionsFromRepos reconciles the current selection with newly loaded versions.
 * When a requested version is missing, it falls back to the original version or clears the
 * selection, showing an error dialog in either case.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.util.functional.anotherProperty
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.IVersionSelector
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.VersionInfosContainer
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.getBaseProjectGroups
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.isUnstablePlatformVersion
import com.telsaria.studio.intellij.ui.util.JBIconColors
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.properties.Delegates.observable

class ProjectPropertiesPlatformVersionPanel(private val project: Project, private val currentVersion: String,
                                            private val onVersionChange : Runnable) : JPanel(), IVersionSelector {
    /**
     * The callback runs after the new value is stored, so updateVersionLabel reads the new
     * selectedVersion when choosing a colour. A null value is shown as "<undefined>".
     */
    override var selectedVersion: String? by observable(currentVersion) { _, oldValue: String?, newValue: String? ->
        updateVersionLabel(newValue ?: "<undefined>")
        // The label refreshes on every assignment, even a repeated one, but listeners are notified
        // only on a real change.
        if (oldValue != newValue) {
            onVersionChange.run()
        }
    }
    private val studioProject = StudioProject.getInstance(project)
    private val versionsModel = VersionInfosContainer { infosContainer ->
        isChangeVersionAvailable = !infosContainer.isEmpty()
    }
    /**
     * Starts as true unless currentVersion itself is an unstable version. editVersion then updates
     * it from the dialog.
     */
    override var isStableOnly: Boolean = !isUnstablePlatformVersion(currentVersion)

    /**
     * Reads and writes pass through to versionsModel.baseProjectsFilter.
     */
    var baseProjectsFilter: (BaseProjectsGroup) -> Boolean by anotherProperty(versionsModel::baseProjectsFilter)

    private var isChangeVersionAvailable: Boolean by observable(true) { _, _, newValue ->
        changeButton.isEnabled = newValue
        "No versions are available in selected Maven repositories".let {
            // An empty string clears the tooltips once versions become available again.
            val msg = if (newValue) "" else it
            versionLabel.toolTipText = msg
            changeButton.toolTipText = msg
        }
    }

    /**
     * Kept as the fallback in updateAvailableVersionsFromRepos when a requested version is not in
     * the repositories.
     */
    private val rollBackVersion = currentVersion

    private val versionLabel: JLabel = createVersionLabel()
    private val changeButton: LinkLabel<Any> = createChangeButton()

    /**
     * The version label is exposed as the component to attach validation feedback to.
     */
    val validationComponent : JComponent = versionLabel

    init {
        layout = HorizontalLayout(20)
        border = BorderFactory.createEmptyBorder(10, 0, 10, 0)

        add(versionLabel)
        add(changeButton)
    }

    private fun updateVersionLabel(value: String) : JLabel{
        versionLabel.text = value
        // Red means no version is selected, blue means a version other than the one the panel
        // opened with, and the theme colour means it is unchanged.
        versionLabel.foreground = when {
            selectedVersion == null -> JBIconColors.RED
            selectedVersion != currentVersion -> JBIconColors.BLUE
            else -> JBUI.CurrentTheme.Label.foreground()
        }
        return versionLabel
    }

    private fun createVersionLabel(): JLabel {
        val label = JLabel(currentVersion)
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Clicks are ignored while the model has no versions. The link is disabled instead
                // through isChangeVersionAvailable.
                if (isChangeVersionAvailable)
                    editVersion()
            }
        })

        label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        return label
    }

    private fun createChangeButton(): LinkLabel<Any> {
        return LinkLabel<Any>("Change...", null) { _, _ ->
            editVersion()
        }
    }

    fun editVersion() {
        // The dialog gets a snapshot copy of the known versions and the current selection.
        val dialog = ChangePlatformVersionDialog.Builder.build(project, currentVersion, isStableOnly, versionsModel.infos.toList(), selectedVersion)
        if (dialog.showAndGet()) {
            // Applied only when the dialog is confirmed. A null selection in the dialog clears
            // selectedVersion and turns the label red.
            selectedVersion = dialog.selectedVersion?.visibleName
            isStableOnly = dialog.isStableOnly
        }
    }


    /**
     * Null when nothing is selected. Otherwise the group is looked up by the version's visible
     * name in the loaded model.
     */
    override val selectedBaseProjectGroup: BaseProjectsGroup? get() {
        val version = selectedVersion ?: return null
        return versionsModel.findBaseProjectByVersionName(version)
    }


    override fun updateAvailableVersionsFromRepos(cubaRepositories: Collection<Repository>, valueToSelect : String?) {
        versionsModel.setBaseProjectGroups(getBaseProjectGroupsFromRepos(cubaRepositories))

        // With no requested value, an existing selection is kept and only an empty one is reset to
        // currentVersion.
        if (valueToSelect == null) {
            if (selectedVersion == null) {
                selectedVersion = currentVersion
            }
        } else {
            selectedVersion = when {
                versionsModel.containsVersion(valueToSelect) -> valueToSelect
                // For example, if "7.2" is requested but only "7.1" (the opening version) is
                // loaded, an error naming both is shown and "7.1" is selected.
                versionsModel.containsVersion(rollBackVersion) -> {
                    showVersionNotFoundDialog(project, valueToSelect, rollBackVersion)
                    rollBackVersion
                }
                else -> {
                    showVersionNotFoundDialog(project, valueToSelect)
                    null
                }
            }
        }
    }

    private fun getBaseProjectGroupsFromRepos(cubaRepositories: Collection<Repository>) : List<BaseProjectsGroup>{
        return getBaseProjectGroups(studioProject, cubaRepositories)
    }

    override fun removeAllItems() {
        versionsModel.setBaseProjectGroups(emptyList())
    }

    companion object {
        fun showVersionNotFoundDialog(project : Project?, notFoundVersion: String, versionToSet: String? = null) {
            // The second line is empty when there is no fallback. trimMargin strips the
            // indentation up to "|" from the continuation line.
            val usedVersionText = if (versionToSet != null) "Used version $versionToSet instead." else ""
            Messages.showErrorDialog(project, """Platform with version $notFoundVersion is not found in defined Maven repositories. 
                  |$usedVersionText""".trimMargin(), "Platform Version Not Found")
        }
    }
}
