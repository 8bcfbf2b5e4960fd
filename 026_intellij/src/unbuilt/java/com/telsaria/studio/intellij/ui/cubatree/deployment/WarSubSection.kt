/*
 * Shows the WAR deployment settings in the tree. The section is enabled by the project's build-WAR
 * flag, and then lists a node that runs the WAR build and nodes for the core context, web and
 * logback XML files named in the WAR settings.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.WarBuild
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.deployment.CubaWarBuildAction
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import java.nio.file.InvalidPathException
import java.nio.file.Paths

class WarSubSection(project: Project, settings: ViewSettings)
    : DeploymentSettingsSection<WarBuild>(
        project, 
        CubaTreeBundle.message("Project.deployment.war"),
        settings,
        0,
        Studio.getActionId("cubaWarSettingsAction"),
        CubaIcons.Tree.DeploymentWar
) {
    override val isEnabled: Boolean get() = studioProject.isBuildWar
    /**
     * The base class reads this only after isEnabled returns true, and the non-null assertion
     * depends on that order.
     */
    override val config: WarBuild get() = studioProject.warBuild!!
    /**
     * Paths come in the order core context, web, logback. If only webXml is set, one path results,
     * and a value that is not a valid path is dropped rather than thrown.
     */
    override fun getConfigFilePaths(config: WarBuild) = sequenceOf(config.coreContextXml, config.webXml, config.logbackConfigFile)
            .filterNotNull().mapNotNull {
                try { Paths.get(it) }
                catch (e: InvalidPathException) { null }
            }

    /**
     * Built once per section; the base class always lists it before the file nodes, whatever
     * weight it carries.
     */
    override val runBuildActionNode = ActionNode(
            project,
            CdBundle.message("WarDeploymentPropertiesPanel.buildWar"),
            this.settings,
            0,
            Studio.getActionId("cubaWarBuildAction"),
            CubaWarBuildAction.ICON)
}
