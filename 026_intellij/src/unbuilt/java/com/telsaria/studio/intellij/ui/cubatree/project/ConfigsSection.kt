/*
 * Project-tree section that groups configuration sub-sections, one ModuleConfigsSection per
 * CubaModule that has a main module in the project. Modules come from a fixed list of eight, and
 * their order sets the sub-section weights.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class ConfigsSection(project: Project, settings: ViewSettings):
        CubaSection(project, CubaTreeBundle.message("Project.configs.name"), settings, 2, AllIcons.FileTypes.Config) {

    private val moduleManager = CubaModuleManager.getInstance(project)

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // Modules without a main module are skipped before indexing, so weights stay consecutive.
        // For example, if only GLOBAL, CORE and WEB exist, they get weights 0, 1 and 2.
        return arrayOf(
                CubaModule.GLOBAL,
                CubaModule.CORE,
                CubaModule.WEB,
                CubaModule.GUI,
                CubaModule.PORTAL,
                CubaModule.FRONT,
                CubaModule.WEB_TOOLKIT,
                CubaModule.DESKTOP
        ).asSequence().filter { moduleManager.getModuleMain(it) != null }
                .mapIndexed { i: Int, module: CubaModule ->
                    ModuleConfigsSection(myProject, module.moduleName, settings, i, module)
                }.toList()

    }

    /**
     * Both overrides return true unconditionally, whatever children the section has.
     */
    override fun shouldDrillDownOnEmptyElement(): Boolean = true

    override fun isAlwaysExpand(): Boolean = true
}
