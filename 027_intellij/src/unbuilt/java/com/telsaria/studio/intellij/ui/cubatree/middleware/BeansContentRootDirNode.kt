/*
 * A PSI directory node that also labels itself with the name of the module it was created for.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

class BeansContentRootDirNode(
        project: Project,
        module: CubaModule,
        value: PsiDirectory,
        viewSettings: ViewSettings,
        filter: PsiFileSystemItemFilter?)
    : PsiDirectoryNode(project, value, viewSettings, filter) {

    init {
        // Set once at construction; shown as the location text beside the directory name.
        templatePresentation.locationString = module.moduleName
    }
}
