/*
 * A section with weight 3 that lists one ThemeSection node for each theme the theme manager
 * reports, built from that theme's directory.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.pm.ThemeManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class ThemesSection(project: Project, settings: ViewSettings) :
        CubaSection(project, CubaTreeBundle.message("GenericUi.themes.name"), settings, 3, CubaIcons.Tree.Themes) {
    private val themeManager = ThemeManager.getInstance(this.myProject)

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // The nodes are rebuilt from the theme manager on every child request, so themes that were
        // added or removed show up on the next refresh.
        return themeManager.getThemesFilesInfo().map { ThemeSection(this.myProject, it.themeDir, this.settings) }
    }
}
