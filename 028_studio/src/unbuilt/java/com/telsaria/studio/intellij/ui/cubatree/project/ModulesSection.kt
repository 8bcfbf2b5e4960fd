/*
 * Lists a section for each known module that the module manager can resolve, in a fixed order. A
 * file belongs here when any of those module sections contains it.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ModulesSection(project: Project, settings: ViewSettings) :
        CubaSection(project, CubaTreeBundle.message("Project.modules.name"), settings, 2, CubaIcons.Tree.Modules) {
    internal val moduleManager = CubaModuleManager.getInstance(project)

    /**
     * Modules whose getModuleMain is null are dropped before indexing, so indexes stay contiguous.
     * If GLOBAL is missing, CORE gets index 0.
     */
    override fun getChildren(): Collection<ModuleSettingsSection> =
            CUBA_MODULES
                    .filter { moduleManager.getModuleMain(it) != null }
                    .mapIndexed { i, module -> ModuleSettingsSection(myProject, module.moduleName, settings, i, module) }
                    .toList()

    /**
     * Evaluates the children afresh, so each check rebuilds the module sections from the current
     * module state.
     */
    override fun containsImpl(file: VirtualFile) = children.any { it.contains(file) }

    companion object {
        /**
         * The order of this array sets the order of the child nodes.
         */
        private val CUBA_MODULES = arrayOf(CubaModule.GLOBAL, CubaModule.CORE, CubaModule.WEB, CubaModule.GUI,
                CubaModule.PORTAL, CubaModule.FRONT, CubaModule.WEB_TOOLKIT, CubaModule.DESKTOP).asSequence()
    }
}
