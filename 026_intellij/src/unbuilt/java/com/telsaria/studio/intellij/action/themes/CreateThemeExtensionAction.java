/*
 * Menu action that lets the user pick a theme to extend and then creates a theme with that name
 * and no base theme. A null dialog result means the user cancelled and nothing happens. Otherwise
 * ThemeManager.createTheme runs in a write action with a non-cancellable progress titled with the
 * theme name. Enablement requires a selected file from the web themes module in the project tree,
 * or a ThemesSection node in the other tree.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CreateThemeExtensionAction extends CubaThemesAction implements ProjectSyncRequired {
    public CreateThemeExtensionAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.createThemeExtensionButton"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ThemeManager themeManager = ThemeManager.getInstance(project);
        // The dialog gets its project from the event, and requireNonNull throws if the event
        // carries none. The write action below uses the project parameter instead.
        String themeName = new ThemeExtensionDialog(Objects.requireNonNull(e.getProject()), themeManager)
                .showAndGetResult();
        if (themeName != null) {
            // The same ThemeManager instance that filtered the dialog's choices creates the theme.
            SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread(
                    PmResourceBundle.message("ProjectNavigatorContent.createThemeProgressTitle", themeName),
                    project, null, (indicator) -> themeManager.createTheme(themeName, null)
            );
        }
    }

    /**
     * The rule matches the custom theme action, so both creation actions are enabled and disabled
     * together.
     */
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
        // BGT lets the enablement checks run on a background thread.
        return ActionUpdateThread.BGT;
    }
}
