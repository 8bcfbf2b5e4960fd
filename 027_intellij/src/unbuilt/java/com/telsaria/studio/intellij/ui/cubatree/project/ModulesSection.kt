/*
 * Lists the module sections, one for each known CUBA module that has a root in the project. File
 * membership is delegated to those child sections.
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

class ModulesSection(project: Project, settings: ViewSettings)
    : CubaSection(project, CubaTreeBundle.message("Project.modules.name"), settings, 2, CubaIcons.Tree.Modules) {

    companion object {
        /**
         * The order here sets the order of the children and their weights. The array-backed
         * sequence can be iterated again on each getChildren call.
         */
        private val CUBA_MODULES = arrayOf(CubaModule.GLOBAL, CubaModule.CORE, CubaModule.WEB, CubaModule.GUI,
                CubaModule.PORTAL, CubaModule.FRONT, CubaModule.WEB_TOOLKIT, CubaModule.DESKTOP).asSequence()
    }

    internal val moduleManager = CubaModuleManager.getInstance(project)

    override fun getChildren(): Collection<ModuleSettingsSection> = CUBA_MODULES
            .filter { moduleManager.getModuleRoot(it) != null }
            .mapIndexed { i, module -> ModuleSettingsSection(myProject, module, settings, i) }
            .toList()

    /**
     * New child sections are built on every check, and the result is true as soon as one of them
     * contains the file.
     */
    override fun containsImpl(file: VirtualFile): Boolean = getChildren().any { it.contains(file) }
}
