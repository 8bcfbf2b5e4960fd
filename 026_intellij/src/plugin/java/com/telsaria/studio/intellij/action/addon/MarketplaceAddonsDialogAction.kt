/*
 * Menu action that opens the project's add-ons dialog straight on its Marketplace tab, leaving all
 * dialog handling to the project-level AddonsService.
 */
package com.telsaria.studio.intellij.action.addon

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.telsaria.studio.intellij.action.ProjectSyncRequired
import com.telsaria.studio.intellij.appcomponents.service.AddonsService
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class MarketplaceAddonsDialogAction : CubaProjectAction("Marketplace...", CubaIcons.Menu.Marketplace), ProjectSyncRequired {
    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        // The tab is fixed here, whatever add-ons the project already has.
        AddonsService.getInstance(project).showAddonsDialog(AddonsDialogTab.MARKETPLACE)
    }
}
