/*
 * Opens the add-ons dialog from the project's add-ons entry and chooses the starting tab from the
 * project's current add-on list.
 */
package com.telsaria.studio.intellij.action.addon

import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.telsaria.studio.intellij.action.ProjectSyncRequired
import com.telsaria.studio.intellij.appcomponents.extension.getAddons
import com.telsaria.studio.intellij.appcomponents.service.AddonsService
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class InstalledAddonsDialogAction : CubaProjectAction(CubaTreeBundle.message("Project.addons.name"), CubaIcons.Tree.AddOns), ProjectSyncRequired {
    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        val addons = getAddons(project.studioProject())
        // With no add-ons, as in a fresh project, the Marketplace tab opens; a single add-on is
        // enough to switch to the Installed tab.
        AddonsService.getInstance(project).showAddonsDialog(if (addons.isEmpty()) AddonsDialogTab.MARKETPLACE else AddonsDialogTab.INSTALLED)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    companion object {
        @JvmStatic
        val ID = "installedAddonsAction"
    }
}
