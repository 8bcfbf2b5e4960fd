/*
 * Shows one theme section for each theme file entry reported by ThemeManager, using that entry's
 * theme directory. Membership is delegated to those sections.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.pm.ThemeManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ThemesSection(
        project: Project,
        settings: ViewSettings
) : CubaSection(
        project,
        CubaTreeBundle.message("GenericUi.themes.name"),
        settings,
        3,
        CubaIcons.Tree.Themes
) {

    private val themeManager = ThemeManager.getInstance(project)

    /**
     * A new list of sections is built on every call.
     */
    override fun getChildren(): Collection<ThemeSection> = themeManager.themesFilesInfo.map {
        ThemeSection(myProject, it.themeDir, settings)
    }

    /**
     * The children property calls getChildren, so each check rebuilds all theme sections before
     * testing them.
     */
    override fun containsImpl(file: VirtualFile) = children.any { it.contains(file) }
}
