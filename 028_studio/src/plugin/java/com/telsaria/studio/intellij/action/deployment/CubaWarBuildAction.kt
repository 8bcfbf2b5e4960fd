/*
 * An IDE action that starts a WAR build for the open project through ProjectControl. It is
 * disabled unless the project's StudioProject has isBuildWar set. Apart from that flag, it matches
 * the uber JAR build action.
 */
package com.telsaria.studio.intellij.action.deployment

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.pm.ProjectControl
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import icons.GradleIcons
import javax.swing.Icon

class CubaWarBuildAction : CubaProjectAction(CdBundle.message("WarDeploymentPropertiesPanel.buildWar"), ICON) {

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        val control = ProjectControl.getInstance(project)
        control.buildWar()
    }

    /**
     * A true result disables the action everywhere, so the action is usable only when isBuildWar
     * is true.
     */
    override fun shouldDisableEverywhere(e: AnActionEvent, project: Project): Boolean {
        val instance: StudioProject = StudioProject.getInstance(project)
        return !instance.isBuildWar
    }

    companion object {

        const val ID = "cubaWarBuildAction"

        val ICON: Icon = GradleIcons.Gradle
    }
}
