/*
 * Project-tree section listing the contents of the project's studio-templates/screen directory.
 * Instead of showing that directory as a single node, it returns the directory node's own
 * children, so the entries appear directly under the section. If the directory has no VFS entry or
 * PSI directory, the section has no children.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import java.nio.file.Paths

class ProjectScreenTemplatesSection(
    project: Project, settings: ViewSettings
) : ModuleBasedSection(
        project,
        CubaTreeBundle.message("Project.templates.name"),
        settings,
        5,
        null,
        CubaIcons.Tree.Templates
) {

    private val studioProject = StudioProject.getInstance(project)
    private val psiManager = PsiManager.getInstance(project)

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // The VFS is not refreshed here, so a directory created outside the IDE and not yet
        // indexed yields an empty list.
        val templatesVirtualFile = VfsUtil.findFile(Paths.get(studioProject.path, "studio-templates", "screen"), false) ?: return emptyList()
        val templatesPsiDirectory = psiManager.findDirectory(templatesVirtualFile) ?: return emptyList()
        // createPsiDirectoryNode wraps the directory only to read its children, which flattens one
        // level out of the tree.
        return createPsiDirectoryNode(templatesPsiDirectory).children
    }

}
