/*
 * Shows one theme directory as a directory node with the themes icon and puts the theme's
 * properties file ahead of the directory's own children. The file path is web/<directory
 * name>-theme.properties under the project root, and it is searched only within the main WEB
 * module's scope. If the file is not found, the plain directory children are returned unchanged.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.CubaIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.search.GlobalSearchScope

class ThemeSection(project: Project?, value: PsiDirectory?, viewSettings: ViewSettings?) : PsiDirectoryNode(project, value!!, viewSettings) {
    private val studioProject: StudioProject
            = StudioProject.getInstance(project)
    private val searchHelper: SearchHelper
            = SearchHelper.getInstance(project!!)

    override fun setupIcon(data: PresentationData, psiDirectory: PsiDirectory) {
        data.setIcon(CubaIcons.Tree.Themes)
    }

    public override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // For example, a directory named "halo" under root "/p" gives
        // "/p/web/halo-theme.properties".
        val propertiesFilePath = "${studioProject.getRootPath()}/web/${value.name}-theme.properties"
        // Without a main WEB module, the node shows no children at all, not even the directory
        // contents.
        val main = CubaModule.WEB.getMain(myProject) ?: return emptyList()
        val module = main

        val psi = super.getChildrenImpl() ?: return emptyList()

        val file = searchHelper.findFile(propertiesFilePath, PropertiesFileImpl::class.java, GlobalSearchScope.moduleScope(module))
        if (file == null) return psi

        // The properties file node comes first, followed by the directory's usual children in
        // their original order.
        val result = mutableListOf<AbstractTreeNode<*>>()
        result.add(PsiFileNode(this.myProject, file, settings))
        result.addAll(psi)
        return result

    }

}
