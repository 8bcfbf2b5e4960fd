/*
 * Groups two module-based subsections, services and beans, under one tree node. The section's
 * membership test passes each file on to them.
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

class MiddlewareSection(project: Project, cubaSettings: CubaViewSettings, weight: Int) :
        CubaSection(project, CubaTreeBundle.message("Middleware.name"), cubaSettings, weight, CubaIcons.Tree.Middleware) {
    /**
     * The two subsections are built once, when this section is constructed, and that same list
     * serves both as the children and for the contains checks.
     */
    private val children = listOf<ModuleBasedSection>(
            ServicesSubSection(myProject, settings),
            BeansSubSection(myProject, settings)
    )

    override fun getChildren(): Collection<AbstractTreeNode<*>> = children

    /**
     * True as soon as either subsection contains the file, checked in list order.
     */
    override fun containsImpl(file: VirtualFile) = children.any { it.contains(file) }
}
