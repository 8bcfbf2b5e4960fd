/*
 * Builds the deployment node of the project tree from a fixed pair of subsections, a WarSubSection
 * and an UberJarSubSection, created once with this section's settings. The pair is returned as the
 * children, and a file belongs to the section when either subsection's contains accepts it.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DeploymentSection(project: Project, settings: ViewSettings) :
        CubaSection(project,
                CubaTreeBundle.message("Project.deployment.name"),
                settings,
                4,
                CubaIcons.Tree.Deployment) {

    private val children = listOf<DeploymentSettingsSection<*>>(WarSubSection(project, this.settings),
            UberJarSubSection(project, this.settings))

    override fun getChildren(): Collection<AbstractTreeNode<*>> = children

    /**
     * Evaluated in list order and stops at the first subsection that claims the file.
     */
    override fun containsImpl(file: VirtualFile): Boolean = children.any { it.contains(file) }
}
