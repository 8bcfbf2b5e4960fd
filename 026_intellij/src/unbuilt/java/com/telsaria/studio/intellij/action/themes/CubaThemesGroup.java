/*
 * Action group that lists the two creation actions, followed by one edit action for each theme
 * that has exactly one variables file. Each time its children are requested, it asks the project's
 * ThemeManager for theme file info and tries to turn each entry into an EditThemeVariablesAction.
 * Themes with zero or several variables files are logged as warnings and skipped.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.intellij.action.CubaActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaThemesGroup extends CubaActionGroup {
    private static final Logger log = Logger.getInstance(CubaThemesGroup.class);

    /**
     * These actions are built once per group instance and returned again on every getChildren
     * call, always ahead of the edit actions.
     */
    private final AnAction[] staticActions = new AnAction[] {
            new CreateThemeExtensionAction(),
            new CreateCustomThemeAction()
    };

    public CubaThemesGroup() {
        super(CubaTreeBundle.message("Actions.themes.themesGroup.name"), true);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        // A missing event or project yields an empty group, not the static actions.
        if (null == e) {
            return AnAction.EMPTY_ARRAY;
        }
        Project project = e.getProject();
        if (null == project) {
            return AnAction.EMPTY_ARRAY;
        }
        ThemeManager themeManager = ThemeManager.getInstance(project);
        // The theme file info is fetched again on every call, so the edit actions follow the
        // current set of themes. nonNull removes the themes that were rejected below.
        AnAction[] editActions = StreamEx.of(themeManager.getThemesFilesInfo())
                .map(this::createEditThemeVariablesAction)
                .nonNull()
                .toArray(EditThemeVariablesAction.class);
        // For example, two themes with one variables file each give four children: the extension
        // action, the custom theme action, then the two edit actions.
        return editActions.length == 0
                ? staticActions
                : ArrayUtil.mergeArrays(staticActions, editActions);
    }

    @Nullable
    private EditThemeVariablesAction createEditThemeVariablesAction(@NotNull ThemeManager.ThemeFilesInfo themeFilesInfo) {
        String themeName = themeFilesInfo.getThemeName();
        PsiFile[] themeVariablesFiles = themeFilesInfo.getThemeVariablesFiles();
        // Only exactly one variables file yields an action. Zero or more than one only logs a
        // warning and returns null.
        switch (themeVariablesFiles.length) {
            case 0:
                log.warn("The file with variables for the theme '" + themeName + "' was not found.");
                return null;
            case 1:
                return new EditThemeVariablesAction(themeName, themeVariablesFiles[0]);
            default:
                log.warn("For the theme '" + themeName + "' found several files with variables.");
                return null;
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // With EDT, getChildren, including the ThemeManager lookup, runs on the UI thread.
        return ActionUpdateThread.EDT;
    }
}
