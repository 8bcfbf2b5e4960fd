/*
 * An IDE action that starts an uber JAR build for the open project through ProjectControl. It is
 * disabled when the project's StudioProject model reports no uber JAR. Its label comes from a
 * CdBundle message key.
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

class CubaUberJarBuildAction : CubaProjectAction(CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"), ICON) {

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        val control = ProjectControl.getInstance(project)
        control.buildUberJar()
    }

    /**
     * Returning true disables the action, so the negation keeps it enabled only while hasUberJar()
     * is true.
     */
    override fun shouldDisableEverywhere(e: AnActionEvent, project: Project): Boolean {
        return !StudioProject.getInstance(project).hasUberJar()
    }

    companion object {
        const val ID = "cubaUberJarBuildAction"

        /**
         * The WAR build action uses this same Gradle icon.
         */
        val ICON: Icon = GradleIcons.Gradle
    }
}
