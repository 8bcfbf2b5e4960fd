/*
 * Shows the uber JAR deployment settings in the tree. The section is enabled only when the project
 * has an uber JAR configuration, and then lists a node that runs the uber JAR build and nodes for
 * its logback and custom Jetty environment XML files.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.UberJar
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.deployment.CubaUberJarBuildAction
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import java.nio.file.InvalidPathException
import java.nio.file.Paths

class UberJarSubSection(project: Project, settings: ViewSettings)
    : DeploymentSettingsSection<UberJar>(
        project,
        CubaTreeBundle.message("Project.deployment.uberjar"),
        settings,
        1,
        Studio.getActionId("cubaUberJarSettingsAction"),
        CubaIcons.Tree.DeploymentJar
) {
    override val isEnabled: Boolean get() = studioProject.hasUberJar()
    /**
     * The base class reads this only after isEnabled returns true, and the non-null assertion
     * depends on that order.
     */
    override val config: UberJar get() = studioProject.uberJar!!
    /**
     * Unset entries are removed, and a string that Paths.get rejects with InvalidPathException is
     * skipped instead of failing the whole child list. For example, if only logbackConfigFile is
     * set, this yields one path.
     */
    override fun getConfigFilePaths(config: UberJar) = sequenceOf(config.logbackConfigFile, config.customJettyEnvironmentXml)
            .filterNotNull().mapNotNull {
                try { Paths.get(it) }
                catch (e: InvalidPathException) { null }
            }

    /**
     * Created once per section; the base class places it ahead of the config file nodes.
     */
    override val runBuildActionNode = ActionNode(
            project,
            CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"),
            this.settings, 
            0,
            Studio.getActionId("cubaUberJarBuildAction"),
            CubaUberJarBuildAction.ICON)
}
