/*
 * Base class for the theme actions. It enables them in the project tree when the selected file
 * lies in the web themes module, and in the CUBA tree when a ThemesSection node is selected.
 * Subclasses supply the text, an optional icon and what the action does.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class CubaThemesAction extends CubaProjectAction {
    public CubaThemesAction(String text) {
        super(text);
    }

    public CubaThemesAction(String text, Icon icon) {
        super(text, icon);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.WEB_THEMES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }

    /**
     * Theme actions are never offered from an editor.
     */
    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }
}
