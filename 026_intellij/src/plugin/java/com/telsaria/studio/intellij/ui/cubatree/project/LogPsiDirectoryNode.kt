/*
 * Shows a log directory in the project tree with its parent directory's name put in front of its
 * label, separated by a dot.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

class LogPsiDirectoryNode(
        project: Project?,
        value: PsiDirectory,
        viewSettings: ViewSettings?
) : PsiDirectoryNode(project, value, viewSettings) {
    override fun updateImpl(data: PresentationData) {
        // The base class sets presentableText first, so the line below rewrites an existing label.
        // Without this call, it would have nothing to prefix.
        super.updateImpl(data)
        val parent = value.parent
        // For example, a directory "logs" whose parent is "app_home" is shown as "app_home.logs".
        data.presentableText = "${parent?.name}.${data.presentableText}"
    }
}
