/*
 * Builds the deployment section of the project tree, with one WAR sub-section and one uber JAR
 * sub-section under a title taken from the message bundle.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class DeploymentSection(project: Project, settings: ViewSettings)
    : CubaSection(project, CubaTreeBundle.message("Project.deployment.name"), settings, 4, CubaIcons.Tree.Deployment) {
    /**
     * Both child nodes are created once, so each call to getChildrenImpl returns the same two
     * instances instead of rebuilding them.
     */
    private val childrenImpl: Collection<AbstractTreeNode<*>> = listOf(
            WarSubSection(project, this.settings),
            UberJarSubSection(project, this.settings)
    )

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> = childrenImpl
}
