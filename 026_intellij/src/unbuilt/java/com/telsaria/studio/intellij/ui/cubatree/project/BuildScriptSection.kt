/*
 * Project-tree section that lists the project's Gradle build files as file nodes.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import icons.GradleIcons

class BuildScriptSection(project: Project, settings: ViewSettings):
        CubaSection(project, CubaTreeBundle.message("Project.buildscript.name"), settings, 1, GradleIcons.GradleFile) {

    private val searchHelper = SearchHelper.getInstance(project)

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // SearchHelper finds files by the gradle extension. The nodes keep the order of the
        // returned collection, and no match gives an empty section.
        val gradleFiles = searchHelper.findFilesByExt("gradle", false)
        return gradleFiles.map { createPsiFileNode(it) }
    }

}
