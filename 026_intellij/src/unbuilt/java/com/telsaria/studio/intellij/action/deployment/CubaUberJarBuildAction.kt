/*
 * Menu action that starts an uber JAR build through ProjectControl. It is disabled whenever
 * StudioProject reports no uber JAR. The companion holds the Gradle icon and the action ID.
 */
package com.telsaria.studio.intellij.action.deployment

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.pm.ProjectControl
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import icons.GradleIcons
import javax.swing.Icon

class CubaUberJarBuildAction : CubaProjectAction(CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"), ICON) {

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        ProjectControl.getInstance(project).buildUberJar()
    }

    /**
     * Returns true, which disables the action, whenever hasUberJar is false for this project.
     */
    override fun shouldDisableEverywhere(e: AnActionEvent, project: Project): Boolean {
        return !StudioProject.getInstance(project).hasUberJar()
    }

    /**
     * Update checks for this action run on the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    companion object {
        val ICON: Icon = GradleIcons.Gradle
        /**
         * The action ID that other code can use to refer to this action.
         */
        const val ID = "cubaUberJarBuildAction"
    }
}
