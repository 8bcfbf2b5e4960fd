/*
 * Builds the Beans subsection of the middleware tree, limited to the CORE and GLOBAL modules and
 * to files the managed-bean filter accepts. Children are gathered per module from its main
 * module's content roots, and the top directories inside each root are rewrapped so they carry the
 * module name.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class BeansSubSection(
        project: Project,
        settings: ViewSettings
) : ModuleBasedSection(
        project,
        CubaTreeBundle.message("Middleware.beans.name"),
        settings,
        1,
        PsiFileSystemItemFilter(FilesFilterUtil::isManagedBean),
        CubaIcons.Tree.Beans,
        CubaModule.CORE, CubaModule.GLOBAL
) {

    /**
     * Modules without a main module are skipped, and order follows the module list, then the
     * content roots. The root node itself is not returned, only its children, so CORE with one
     * root holding two packages yields two labelled nodes.
     */
    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        return modules.asSequence()
                .mapNotNull { mod -> moduleManager.getModuleMain(mod)?.let { mod to it } }
                .flatMap { (cubaModule, mainModule) ->
                    moduleManager.getContentRootDirs(mainModule)
                            .asSequence().map { cubaModule to createPsiDirectoryNode(it) }
                }
                .flatMap { (cubaModule, contentRootDir) ->
                    // Content root directories get a node that shows the module name
                    contentRootDir.children.asSequence()
                            .map {
                                // Directory children keep their PSI directory, settings and
                                // filter; other nodes pass through unchanged.
                                when (it) {
                                    is PsiDirectoryNode -> BeansContentRootDirNode(
                                            myProject, cubaModule,
                                            it.value,
                                            settings, elementFilter)
                                    else -> it
                                }
                            }
                }
                .toImmutableList()
    }
}
