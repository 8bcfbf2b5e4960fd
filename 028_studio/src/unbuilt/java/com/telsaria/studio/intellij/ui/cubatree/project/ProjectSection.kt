/*
 * Builds the Project node of the tree from a fixed set of child sections created once, and reports
 * whether any child covers a given file.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons.Tree
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.telsaria.studio.intellij.ui.cubatree.deployment.DeploymentSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectSection(project: Project, viewSettings: ViewSettings, weight: Int) : CubaSection(project, CubaTreeBundle.message("Project.name"), viewSettings, weight, Tree.Project){

    /**
     * Created once with the node; getChildren returns this same list on every call rather than
     * building new nodes.
     */
    private val children: List<CubaSection> = run {
        val viewSettings = settings
        // Starts at -1 so that the two ActionNodes receive 0 and 1 through pre-increment.
        var index = -1
        listOf(
            ActionNode(myProject, CubaTreeBundle.message("Project.properties.name"), viewSettings, ++index, "cubaProjectProperties", Tree.ProjectProperties),
            ActionNode(myProject, CubaTreeBundle.message("Project.addons.name"), viewSettings, ++index, "installedAddonsAction", Tree.AddOns),
            BuildScriptSection(myProject, viewSettings),
            ModulesSection(myProject, viewSettings),
            DataStoresSection(myProject, viewSettings),
            DeploymentSection(myProject, viewSettings),
            ConfigInterfacesSection(myProject, viewSettings)
        )
    }

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        return children
    }

    /**
     * Returns true as soon as any child section claims the file, checking in list order; returns
     * false when none does.
     */
    override fun containsImpl(file: VirtualFile): Boolean {
        for(section in children){
            if(section.containsImpl(file)){
                return true
            }
        }
        return false
    }



}
