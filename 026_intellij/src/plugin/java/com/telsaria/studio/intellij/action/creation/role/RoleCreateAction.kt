/*
 * Creates a role from the project's security area. createElements shows RoleCreationDialog for the
 * chosen directory and passes its result to the project's RoleCreator, then returns the created
 * element or nothing. Visibility checks limit the action to platform 7.2+ projects and to role
 * files or the Security section.
 */
package com.telsaria.studio.intellij.action.creation.role

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.CubaActionUtil
import com.telsaria.studio.intellij.action.CubaElementCreationAction
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.telsaria.studio.intellij.ui.cubatree.security.SecuritySection
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

class RoleCreateAction : CubaElementCreationAction(CubaTreeBundle.message("Actions.new.role.text"), CubaIcons.Menu.Cuba) {
    override fun createElements(project: Project, event: AnActionEvent, directory: PsiDirectory): Array<PsiElement> {
        val info = RoleCreationDialog(project, directory)
                .showAndGetResult()

        // A cancelled dialog gives null info, so RoleCreator is never called; a null role from it
        // also yields an empty array.
        val createdRole = info?.let { RoleCreator.getInstance(project).createRole(info) }

        return if (createdRole != null) arrayOf(createdRole) else arrayOf()
    }

    /**
     * The action is enabled when the editor's file is a role; otherwise the base class rule
     * decides.
     */
    override fun isEnabledInMainMenu(e: AnActionEvent, project: Project) =
            CubaActionUtil.checkPsiFileInEditor(e) { FilesFilterUtil.isRole(it) } || super.isEnabledInMainMenu(e, project)

    override fun isEnabledInCubaTree(e: AnActionEvent, project: Project): Boolean =
            CubaActionUtil.hasSpecifiedParent(e, SecuritySection::class.java)

    override fun getCubaModule() = CubaModule.CORE

    /**
     * The action is hidden everywhere for projects older than platform 7.2.
     */
    override fun shouldHideEverywhere(e: AnActionEvent, project: Project): Boolean = !PlatformVersion.platform_7_2_plus(project)

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
