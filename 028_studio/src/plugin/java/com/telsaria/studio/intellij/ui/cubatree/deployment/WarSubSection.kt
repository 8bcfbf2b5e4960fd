/*
 * WAR deployment node, enabled by the project's WAR-build flag. It offers the WAR build action and
 * links the core context XML, the web XML and the logback config named in the project's WAR
 * settings.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.model.WarBuild
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.deployment.CubaWarBuildAction
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

class WarSubSection(project: Project, viewSettings: ViewSettings)
    : DeploymentSettingsSection<WarBuild>(project, CubaTreeBundle.message("Project.deployment.war"),
        viewSettings,
        0,
        "cubaWarSettingsAction",
        CubaIcons.Tree.DeploymentWar) {

    override val runBuildActionNode: ActionNode =
            ActionNode(
                    project,
                    CdBundle.message("WarDeploymentPropertiesPanel.buildWar"),
                    settings,
                    0,
                    "cubaWarBuildAction",
                    CubaWarBuildAction.ICON
            )

    /**
     * The getter reads studioProject.warBuild again on each access. The base class reads it only
     * after isEnabled returns true.
     */
    override val config: WarBuild
        get() = studioProject.warBuild!!

    override val isEnabled: Boolean
        get() = studioProject.isBuildWar

    /**
     * The three settings become paths in this order. Null values are dropped and any string that
     * Paths.get rejects is skipped, so three valid values give three paths and an unparsable web
     * XML value leaves two.
     */
    override fun getConfigFilePaths(config: WarBuild): Sequence<Path> =
            sequenceOf(config.coreContextXml, config.webXml, config.logbackConfigFile)
                    .filterNotNull()
                    .mapNotNull {
                        try {
                            Paths.get(it)
                        } catch (_: InvalidPathException) {
                            null
                        }
                    }

}
