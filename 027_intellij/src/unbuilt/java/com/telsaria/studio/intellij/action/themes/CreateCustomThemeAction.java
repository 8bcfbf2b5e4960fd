/*
 * Adds a new custom theme to the project. The dialog collects a theme name and a base theme, or
 * yields null on cancel. Only a non-null result leads to `ThemeManager.createTheme`, which runs as
 * a write action under a progress window that can't be cancelled. The two enablement checks limit
 * the action to the web themes module in the project tree, or to a themes section node in the CUBA
 * tree.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseThemeModel;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CreateCustomThemeAction extends CubaThemesAction {
    public CreateCustomThemeAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.createCustomThemeButton"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        final ThemeManager themeManager = ThemeManager.getInstance(project);
        // The dialog has already checked the name: it is non-blank, matches the theme-name pattern
        // and names no existing theme. A null result means the user cancelled, and then nothing is
        // created.
        Pair<String, BaseThemeModel> config = new CustomThemeCreationDialog(project, themeManager).showAndGetResult();
        if (config != null) {
            ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).runWriteActionWithNonCancellableProgressInDispatchThread(
                    PmResourceBundle.message("ProjectNavigatorContent.createThemeProgressTitle", config.first),
                    project,
                    null,
                    indicator -> {
                        // `config.first` is the new theme's name and `config.second` is the base
                        // theme chosen in the combo box.
                        themeManager.createTheme(config.first, config.second);
                    });
        }
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the project tree the action is enabled only when the selected file belongs to the
        // WEB_THEMES module.
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.WEB_THEMES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }
}
