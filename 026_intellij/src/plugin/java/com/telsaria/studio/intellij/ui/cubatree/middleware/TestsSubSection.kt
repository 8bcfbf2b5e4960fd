/*
 * Builds the "Tests" tree section, which lists the children of each test module's content roots
 * for the core, global, portal and web modules. getChildren walks the modules in order and skips
 * any module without a test module. It then flattens the children of every content root into one
 * immutable list, and rewraps subdirectories so that they show the owning module's name.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class TestsSubSection(project: Project, settings: ViewSettings) : ModuleBasedSection(
        project,
        "Tests",
        settings,
        100500,
        null,
        CubaIcons.Tree.TestFile,
        CubaModule.CORE, CubaModule.GLOBAL, CubaModule.PORTAL, CubaModule.WEB
) {
    private val moduleManager = CubaModuleManager.getInstance(project)

    override fun getChildren(): Collection<AbstractTreeNode<*>> = (modules
                .asSequence()
                .mapNotNull { it.getTest(project)?.let { t -> it to t } }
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
                                    (child is PsiDirectoryNode) -> BeansContentRootDirNode(myProject, m, child.value, settings, null)
                                    else -> child
                                }
                            }
                }
    ).toImmutableList()
}
