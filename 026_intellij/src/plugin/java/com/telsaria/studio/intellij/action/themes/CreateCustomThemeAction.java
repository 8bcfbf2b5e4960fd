/*
 * Menu action that asks for a new theme's name and base theme through CustomThemeCreationDialog,
 * then has the project's ThemeManager create that theme. The creation runs inside a write action
 * with a non-cancellable progress whose title carries the theme name. The action is enabled for a
 * selected file from the web themes module in the project tree, or for a ThemesSection node in the
 * tree checked by isEnabledInCubaTree.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseThemeModel;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CreateCustomThemeAction extends CubaThemesAction implements ProjectSyncRequired {
    public CreateCustomThemeAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.createCustomThemeButton"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ThemeManager themeManager = ThemeManager.getInstance(project);
        // The result is null when the dialog is dismissed without OK. Otherwise first is the
        // entered theme name and second is the selected base theme.
        Pair<String, BaseThemeModel> result = new CustomThemeCreationDialog(project, themeManager).showAndGetResult();
        if (result != null) {
            // Nothing is created when the result is null. The lambda reuses the same ThemeManager
            // instance that the dialog used for its validation.
            SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread(
                    PmResourceBundle.message("ProjectNavigatorContent.createThemeProgressTitle", result.first),
                    project, null, (indicator) -> themeManager.createTheme(result.first, result.second)
            );
        }
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.WEB_THEMES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // BGT lets the platform run the enablement checks above on a background thread instead of
        // the UI thread.
        return ActionUpdateThread.BGT;
    }
}
