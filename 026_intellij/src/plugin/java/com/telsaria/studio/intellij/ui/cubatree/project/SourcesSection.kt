/*
 * Builds a tree section that lists one child node for each module kind present in the project.
 * getChildren checks the eight module kinds, in a fixed order, against the module manager. It
 * skips any kind with no main module and wraps the rest in ModuleSourcesSection nodes.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class SourcesSection(project: Project, settings: ViewSettings, weight: Int) : CubaSection(project,  CubaTreeBundle.message("Project.sources.name"), settings, weight, AllIcons.Nodes.Module) {
    private val moduleManager = CubaModuleManager.getInstance(project)

    override fun getChildren(): Collection<AbstractTreeNode<*>> =
        arrayOf(
            CubaModule.GLOBAL,
            CubaModule.CORE,
            CubaModule.WEB,
            CubaModule.GUI,
            CubaModule.PORTAL,
            CubaModule.FRONT,
            CubaModule.WEB_TOOLKIT,
            CubaModule.DESKTOP
        ).asSequence().filter {
            // A kind is dropped when getModuleMain returns null. Because mapIndexed runs after the
            // filter, the weights stay consecutive: if only GLOBAL and WEB exist, they get 0 and
            // 1.
            moduleManager.getModuleMain(it) != null
        }.mapIndexed { index, module ->
            ModuleSourcesSection(myProject, module.moduleName, settings, index, CubaIcons.Tree.Core, module)
        }.toList()
}
