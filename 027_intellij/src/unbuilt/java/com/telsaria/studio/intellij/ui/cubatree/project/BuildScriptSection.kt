/*
 * Shows the project's Gradle build scripts as one tree section. getChildren asks the project's
 * SearchHelper for files with the gradle extension and wraps each in a PSI file node.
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

class BuildScriptSection(project: Project, settings: ViewSettings)
    : CubaSection(project, CubaTreeBundle.message("Project.buildscript.name"), settings, 1, CubaIcons.Tree.BuildScript) {

    companion object {
        private const val GRADLE_EXT = "gradle"
    }

    private val searchHelper = SearchHelper.getInstance(myProject)

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        val buildGradle = searchHelper.findFilesByExt(GRADLE_EXT, false)
        return buildGradle.mapTo(mutableListOf()) { createPsiFileNode(it) }
    }

    /**
     * Matches on extension alone, so a .gradle file outside the listed results is still claimed. A
     * file with no extension gives null and so false.
     */
    override fun containsImpl(file: VirtualFile) = file.extension == GRADLE_EXT
}
