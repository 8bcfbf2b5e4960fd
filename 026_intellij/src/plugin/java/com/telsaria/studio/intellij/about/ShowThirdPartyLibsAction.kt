/*
 * Shows the third-party libraries dialog for the project in the action event.
 */
package com.telsaria.studio.intellij.about

import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class ShowThirdPartyLibsAction : CubaProjectAction() {
    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        ThirdPartyLibrariesDialog(e.project).show()
    }
}
