/*
 * Wraps a PSI directory node so that the tree shows the given module's name as the directory's
 * location text.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

class BeansContentRootDirNode(project: Project,
                              module: CubaModule,
                              value: PsiDirectory,
                              viewSettings: ViewSettings,
                              filter: PsiFileSystemItemFilter?
) : PsiDirectoryNode(project, value, viewSettings, filter) {
    init {
        // Assigned once in init; nothing in this class changes it afterwards.
        templatePresentation.locationString = module.moduleName
    }
}
