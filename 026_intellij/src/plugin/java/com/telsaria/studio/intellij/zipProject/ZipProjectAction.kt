/*
 * Opens the Zip Project dialog for the project supplied by the base action. The dialog then
 * collects the settings and starts the archive task.
 */
package com.telsaria.studio.intellij.zipProject

import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class ZipProjectAction: CubaProjectAction() {
    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        ZipProjectDialog(project).show()
    }

    /**
     * The update checks for this action run on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
