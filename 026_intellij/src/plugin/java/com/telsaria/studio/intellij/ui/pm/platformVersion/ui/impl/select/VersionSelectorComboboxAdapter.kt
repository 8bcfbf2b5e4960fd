/*
 * Backs the version selector interface with a VersionCombobox and a VersionInfosContainer that
 * holds the base project groups behind the listed versions. updateAvailableVersionsFromRepos fills
 * the container first and then gives its infos to the combobox. Because of this order, a selected
 * combobox item can be mapped back to its group.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.select

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.util.functional.anotherProperty
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.IVersionSelector
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.VersionInfosContainer
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.getBaseProjectGroups
import com.intellij.openapi.project.Project

/*
 * Adapts a VersionCombobox to the IVersionSelector interface.
 */

class VersionSelectorComboboxAdapter(
    project: Project?,
    val versionCombobox: VersionCombobox
) : IVersionSelector {

    /**
     * Null when no IntelliJ project is given; it is then passed on as null to
     * getBaseProjectGroups.
     */
    private val studioProject = project?.let { StudioProject.getInstance(it) }
    private val versionInfosContainer = VersionInfosContainer()

    override var isStableOnly: Boolean by anotherProperty(versionCombobox::stableOnly)

    override var selectedVersion: String?
        get() = versionCombobox.selectedVersion?.visibleName
        set(value) {
            // Assigning null leaves the current combobox selection unchanged.
            if (value != null) {
                versionCombobox.setVersionFromName(value)
            }
        }

    /**
     * The lookup only holds while the container has the same groups whose infos fill the combobox.
     * The result is null when nothing is selected.
     */
    override val selectedBaseProjectGroup: BaseProjectsGroup?
        get() = versionCombobox.selectedVersion?.let { versionInfosContainer.getBaseProjectGroup(it) }

    override fun updateAvailableVersionsFromRepos(cubaRepositories: Collection<Repository>, valueToSelect: String?) {
        val baseProjectGroups = getBaseProjectGroups(studioProject, cubaRepositories)
        versionInfosContainer.setBaseProjectGroups(baseProjectGroups)
        versionCombobox.setVersions(versionInfosContainer.infos)

        // With no requested value the first listed version is picked; otherwise the name goes
        // through the selectedVersion setter.
        if (valueToSelect == null) {
            versionCombobox.selectTheFirstVersion()
        } else {
            selectedVersion = valueToSelect
        }
    }

    override fun removeAllItems() {
        // Both are cleared, so the combobox and the container stay in step.
        versionCombobox.setVersions(emptyList())
        versionInfosContainer.setBaseProjectGroups(emptyList())
    }
}
