/*
 * Shows the project's files with the "gradle" extension as PSI file nodes, and claims any such
 * file as belonging to the section.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class BuildScriptSection(project: Project, settings: ViewSettings) :
        CubaSection(project, CubaTreeBundle.message("Project.buildscript.name"), settings, 1, CubaIcons.Tree.BuildScript) {
    private val searchHelper = SearchHelper.getInstance(myProject)
    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        return searchHelper.findFilesByExt(GRADLE_EXT, false).map { createPsiFileNode(it) }
    }

    /**
     * Only the last extension is compared, so build.gradle matches, but settings.gradle.kts has
     * the extension "kts" and does not, even though it is a build script.
     */
    override fun containsImpl(file: VirtualFile) = file.extension == GRADLE_EXT

    companion object {
        private const val GRADLE_EXT = "gradle"
    }
}
