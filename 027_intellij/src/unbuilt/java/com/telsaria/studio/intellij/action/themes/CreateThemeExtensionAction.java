/*
 * Creates an extension of one of the built-in themes. A dialog offers only the built-in themes the
 * project does not have yet, and returns the chosen name or null. A non-null name is passed to
 * `ThemeManager.createTheme` with no base theme model, inside a write action with a progress
 * window that can't be cancelled. The action is enabled under the same conditions as custom theme
 * creation.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CreateThemeExtensionAction extends CubaThemesAction {
    public CreateThemeExtensionAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.createThemeExtensionButton"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        final ThemeManager themeManager = ThemeManager.getInstance(project);

        // The dialog gets its project from the event and not from the `project` parameter, and
        // `requireNonNull` throws if the event has none.
        String themeName = new ThemeExtensionDialog(Objects.requireNonNull(e.getProject()), themeManager).showAndGetResult();

        if (themeName != null) {
            ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).runWriteActionWithNonCancellableProgressInDispatchThread(
                    PmResourceBundle.message("ProjectNavigatorContent.createThemeProgressTitle", themeName),
                    project,
                    null,
                    indicator -> themeManager.createTheme(themeName, null)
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
}
