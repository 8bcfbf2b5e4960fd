/*
 * Project-tree node for the logback configuration file, with a fixed sort weight.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class LogbackFileNode(
        project: Project?,
        psiFile: PsiFile,
        viewSettings: ViewSettings?
) : PsiFileNode(project, psiFile, viewSettings) {
    /**
     * Returns 1 whatever sortByType is, so this node sorts the same way whether or not sorting by
     * type is on.
     */
    override fun getTypeSortWeight(sortByType: Boolean): Int {
        return 1
    }
}
