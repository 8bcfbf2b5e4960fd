/*
 * Top-level project node of the tree. It holds a fixed set of children: two action nodes for
 * project properties and installed add-ons, then the build script, modules, data stores,
 * deployment and config interface sections. File membership is answered by asking each child.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.addon.InstalledAddonsDialogAction
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.telsaria.studio.intellij.ui.cubatree.deployment.DeploymentSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectSection(project: Project, viewSettings: ViewSettings, weight: Int)
    : CubaSection(project, CubaTreeBundle.message("Project.name"), viewSettings, weight, CubaIcons.Tree.Project) {

    /**
     * The children are created once per ProjectSection and reused by getChildren. The order of
     * this list is the order of the returned collection.
     */
    private val children: List<CubaSection> = listOf(
            ActionNode(myProject, CubaTreeBundle.message("Project.properties.name"), settings, 0, "cubaProjectProperties", CubaIcons.Tree.ProjectProperties),
            ActionNode(myProject, CubaTreeBundle.message("Project.addons.name"), settings, 1, InstalledAddonsDialogAction.ID, CubaIcons.Tree.AddOns),
            BuildScriptSection(myProject, settings),
            ModulesSection(myProject, settings),
            DataStoresSection(myProject, settings),
            DeploymentSection(myProject, settings),
            ConfigInterfacesSection(myProject, settings))

    override fun getChildren(): Collection<AbstractTreeNode<*>> = children

    /**
     * Calls each child's containsImpl directly rather than contains, and stops at the first child
     * that claims the file.
     */
    override fun containsImpl(file: VirtualFile): Boolean = children.any { it.containsImpl(file) }
}
