/*
 * Builds the beans tree section from the main modules of core, global, web and portal, listing the
 * children of each content root. Subdirectories become module-labelled directory nodes that carry
 * the managed-bean element filter. Other children pass through as they are.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class BeansSubSection(project: Project, settings: ViewSettings) : ModuleBasedSection<PsiDirectoryNode>(
        project,
        CubaTreeBundle.message("Middleware.beans.name"),
        settings,
        weight = 1,
        elementFilter = FilesFilterUtil::isManagedBean,
        icon = CubaIcons.Tree.Beans,
        modules = arrayOf(CubaModule.CORE, CubaModule.GLOBAL, CubaModule.WEB, CubaModule.PORTAL)
) {
    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> = toImmutableList(modules
                .asSequence()
                .mapNotNull { m -> moduleManager.getModuleMain(m)?.let { m to it } }
                .flatMap { (m, module) ->
                    moduleManager
                            .getContentRootDirs(module)
                            .asSequence()
                            .map { m to createPsiDirectoryNode(it) }
                }
                .flatMap { (m, node) ->
                    node.children
                            .asSequence()
                            .map { child ->
                                when {
                                    (child is PsiDirectoryNode) -> BeansContentRootDirNode(myProject, m, child.value, settings, elementFilter)
                                    else -> child
                                }
                            }
                }
    )
}
