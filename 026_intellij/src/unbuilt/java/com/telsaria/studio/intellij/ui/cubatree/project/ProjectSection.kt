/*
 * Top-level Project section of the tree, grouping two action nodes and six sub-sections. The
 * project-properties and add-ons action nodes open IDE actions by id. The sub-sections cover build
 * script, configs, data stores, deployment, config interfaces and logs. The child list is built
 * once when the section is constructed, and every getChildrenImpl call returns that same
 * collection.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.addon.InstalledAddonsDialogAction
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.telsaria.studio.intellij.ui.cubatree.deployment.DeploymentSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class ProjectSection(
    project: Project,
    viewSettings: ViewSettings,
    weight: Int
): CubaSection(project, CubaTreeBundle.message("Project.name"), viewSettings, weight, CubaIcons.Tree.Project) {

    /**
     * Runs after the CubaSection constructor, so myProject and settings are already set. The
     * action nodes take weights 0 and 1, and the sub-sections supply their own weights.
     */
    private val childrenImpl: Collection<AbstractTreeNode<*>> = listOf(
            ActionNode(myProject, CubaTreeBundle.message("Project.properties.name"), settings, 0, Studio.getActionId("cubaProjectProperties"), CubaIcons.Tree.ProjectProperties),
            ActionNode(myProject, CubaTreeBundle.message("Project.addons.name"), settings, 1, Studio.getActionId(InstalledAddonsDialogAction.ID), CubaIcons.Tree.AddOns),
            BuildScriptSection(myProject, settings),
            ConfigsSection(myProject, settings),
            DataStoresSection(myProject, settings),
            DeploymentSection(myProject, settings),
            ConfigInterfacesSection(myProject, settings),
            LogsSection(myProject, settings)
    )

    /**
     * Returns the same node instances on every call instead of building new ones, so any state
     * they hold carries over between calls.
     */
    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> = childrenImpl
}
