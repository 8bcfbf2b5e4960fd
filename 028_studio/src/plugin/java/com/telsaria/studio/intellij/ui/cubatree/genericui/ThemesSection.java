/*
 * Builds the themes section of the project tree, with the themes icon. On each getChildren call it
 * asks the project's ThemeManager for theme file info and wraps each entry in a ThemeSection
 * child.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class ThemesSection extends CubaSection {
    public ThemesSection(Project project, ViewSettings settings) {
        super(project, CubaTreeBundle.message("GenericUi.themes.name"), settings, 3);
        getPresentation().setIcon(CubaIcons.Tree.Themes);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // One child per ThemeFilesInfo, in the order ThemeManager returns them; a project with no
        // themes gives an empty list.
        return StreamEx.of(ThemeManager.getInstance(myProject).getThemesFilesInfo())
                .map(this::createThemeSection)
                .toList();
    }

    /**
     * Only the theme directory is taken from the info, and this section's own view settings are
     * handed down to the child.
     */
    private ThemeSection createThemeSection(ThemeManager.ThemeFilesInfo themeFilesInfo) {
        return new ThemeSection(myProject, themeFilesInfo.getThemeDir(), getSettings());
    }
}
