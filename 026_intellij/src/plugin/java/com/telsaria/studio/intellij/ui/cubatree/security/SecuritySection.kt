/*
 * Declares a module-based tree section limited to the core module. Its file filter keeps only
 * items that FilesFilterUtil.isRole accepts.
 */
package com.telsaria.studio.intellij.ui.cubatree.security

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.openapi.project.Project

class SecuritySection(project: Project, cubaSettings: CubaViewSettings, weight: Int) : ModuleBasedSection(project,  CubaTreeBundle.message("Security.name"), cubaSettings, weight, PsiFileSystemItemFilter { FilesFilterUtil.isRole(it) },
        CubaIcons.Tree.Security, *arrayOf(CubaModule.CORE)) {

    // Answers false, so this section does not ask for empty packages to be shown.
    override fun showEmptyPackages() = false

}
