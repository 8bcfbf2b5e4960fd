/*
 * Defines the Middleware section of the tree, which holds the services and beans subsections and
 * answers whether a file belongs to it by asking them.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class MiddlewareSection(
        project: Project,
        cubaSettings: CubaViewSettings,
        weight: Int
) : CubaSection(
        project,
        CubaTreeBundle.message("Middleware.name"),
        cubaSettings,
        weight,
        CubaIcons.Tree.Middleware
) {

    /**
     * Built once per section instance; getChildren returns the subsections in this list's order.
     */
    private val children = listOf<ModuleBasedSection>(
            ServicesSubSection(myProject, settings),
            BeansSubSection(myProject, settings)
    )

    override fun getChildren(): Collection<AbstractTreeNode<*>> = children

    /**
     * True as soon as one subsection contains the file; false when neither does.
     */
    override fun containsImpl(file: VirtualFile): Boolean {
        return children.any { it.contains(file) }
    }
}
