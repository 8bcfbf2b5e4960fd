/*
 * An IDE action that opens the test actions dialog for the current project, and stays hidden
 * unless a JVM system property enables it.
 */
package com.telsaria.studio.intellij.internal

import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class StudioTestActions : CubaProjectAction() {
    override fun doActionPerformed(event: AnActionEvent, project: Project) {
        val dialog = TestActionsDialog(project)
        dialog.show()
    }

    /**
     * The property defaults to "false", and String.toBoolean treats any value other than "true"
     * (in any letter case) as false, so only an explicit true shows the action.
     */
    override fun shouldHideEverywhere(event: AnActionEvent, project: Project): Boolean =
            !(System.getProperty("cuba.studio.enable.test.actions", "false")?.toBoolean() ?: false)

    override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
