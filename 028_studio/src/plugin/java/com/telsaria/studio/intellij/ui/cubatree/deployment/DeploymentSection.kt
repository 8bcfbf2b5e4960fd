/*
 * Groups the WAR and uber JAR deployment sub-sections under one tree section. It lists them as its
 * children and treats a file as inside the section when either sub-section contains it.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DeploymentSection(project: Project, settings: ViewSettings)
    : CubaSection(
            project,
            CubaTreeBundle.message("Project.deployment.name"),
            settings,
            4,
            CubaIcons.Tree.Deployment) {

    /**
     * This list is built once per section, in this order, so getChildren returns the same two node
     * instances on every call.
     */
    private val children = listOf(
            WarSubSection(project, getSettings()),
            UberJarSubSection(project, getSettings())
    )

    override fun getChildren(): Collection<AbstractTreeNode<*>> =
        children

    override fun containsImpl(file: VirtualFile): Boolean =
        children.any { it.contains(file) }
}
