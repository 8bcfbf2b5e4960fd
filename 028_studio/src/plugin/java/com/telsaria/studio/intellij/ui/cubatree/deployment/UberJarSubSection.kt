/*
 * Uber JAR deployment node, enabled when the project has an uber JAR. It offers the uber JAR build
 * action and links the logback config and the custom Jetty environment XML named in the project's
 * uber JAR settings.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.model.UberJar
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.deployment.CubaUberJarBuildAction
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

class UberJarSubSection(project: Project, viewSettings: ViewSettings)
    : DeploymentSettingsSection<UberJar>(project, CubaTreeBundle.message("Project.deployment.uberjar"),
        viewSettings,
        1,
        "cubaUberJarSettingsAction",
        CubaIcons.Tree.DeploymentJar) {

    override val runBuildActionNode: ActionNode =
            ActionNode(
                    project,
                    CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"),
                    settings,
                    0,
                    "cubaUberJarBuildAction",
                    CubaUberJarBuildAction.ICON
            )

    /**
     * The getter reads studioProject.uberJar again on each access instead of caching it, so the
     * listed files follow later changes to the settings.
     */
    override val config: UberJar
        get() = studioProject.uberJar!!

    override val isEnabled: Boolean
        get() = studioProject.hasUberJar()

    /**
     * Unset entries are dropped and any string that Paths.get rejects is skipped. For example,
     * with no logback file and a Jetty value of jetty-env.xml, the result is the single path
     * jetty-env.xml.
     */
    override fun getConfigFilePaths(config: UberJar): Sequence<Path> =
            sequenceOf(config.logbackConfigFile, config.customJettyEnvironmentXml)
                    .filterNotNull()
                    .mapNotNull {
                        try {
                            Paths.get(it)
                        } catch (_: InvalidPathException) {
                            null
                        }
                    }
}
