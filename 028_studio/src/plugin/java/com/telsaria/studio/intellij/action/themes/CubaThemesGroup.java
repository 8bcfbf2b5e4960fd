/*
 * Builds the themes submenu from two fixed actions, one that extends a built-in theme and one that
 * creates a custom theme. After them comes one EditThemeVariablesAction for each theme
 * ThemeManager reports that has exactly one variables file. Each group instance creates its fixed
 * actions once and reuses them on every call. The edit actions are rebuilt on each call, so they
 * follow the current theme files.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.intellij.action.CubaActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiFile;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaThemesGroup extends CubaActionGroup {
    private static final Logger log = Logger.getInstance(CubaThemesGroup.class);

    private final AnAction[] staticActions = {
            new CreateThemeExtensionAction(),
            new CreateCustomThemeAction()
    };

    public CubaThemesGroup() {
        super(CubaTreeBundle.message("Actions.themes.themesGroup.name"), true);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        // Without an event there is no project to ask for themes, so the group shows no children.
        if (e == null) {
            return AnAction.EMPTY_ARRAY;
        }

        ThemeManager themeManager = ThemeManager.getInstance(Objects.requireNonNull(e.getProject()));

        AnAction[] variablesActions =
                StreamEx.of(themeManager.getThemesFilesInfo())
                        .map(this::createEditThemeVariablesAction)
                        .nonNull()
                        .toArray(EditThemeVariablesAction.class);

        // When no theme qualifies, the shared fixed array is returned as is. Otherwise a new array
        // is built with the edit actions appended.
        return variablesActions.length == 0
                ? staticActions
                : ArrayUtils.addAll(staticActions, variablesActions);
    }

    @Nullable
    private EditThemeVariablesAction createEditThemeVariablesAction(ThemeManager.ThemeFilesInfo themeFilesInfo) {
        String themeName = themeFilesInfo.getThemeName();
        PsiFile[] variablesFiles = themeFilesInfo.getThemeVariablesFiles();

        // Zero or several variables files both log a warning and return null, which nonNull drops.
        // A theme with two files therefore gets no menu entry.
        if (variablesFiles.length == 0 || variablesFiles.length > 1) {
            String logMsg = variablesFiles.length == 0
                    ? "The file with variables for the theme '%s' was not found."
                    : "For the theme '%s' found several files with variables";

            log.warn(String.format(logMsg, themeName));
            return null;
        }

        return new EditThemeVariablesAction(themeName, variablesFiles[0]);
    }
}
