/*
 * Shows one ThemeSection per entry of the theme manager's themesFilesInfo, each built from that
 * entry's themeDir. A file belongs here when any theme node contains it.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.pm.ThemeManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ThemesSection(project: Project, settings: ViewSettings) :
        CubaSection(project,
                CubaTreeBundle.message("GenericUi.themes.name"),
                settings,
                3,
                CubaIcons.Tree.Themes) {

    private val themeManager = ThemeManager.getInstance(project)

    override fun getChildren(): Collection<ThemeSection> {
        return themeManager.themesFilesInfo.map { info ->
            ThemeSection(myProject, info.themeDir, settings)
        }
    }

    override fun containsImpl(file: VirtualFile): Boolean {
        // children calls getChildren, so every check builds fresh ThemeSection nodes from the
        // theme manager's current list.
        return children.any { it.contains(file) }
    }
}
