/*
 * Builds the themes menu for a project. Each call to `getChildren` puts the two fixed creation
 * actions first. It then adds one variables-editing action per theme that `ThemeManager` reports,
 * but only for a theme with exactly one variables file. Themes with no variables file, or with
 * several, are logged and left out, so the menu never has to choose between files.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.intellij.action.CubaActionGroup;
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
     * Created once per group instance and returned on every call to `getChildren`, so the same
     * action objects are reused each time.
     */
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
        // No event or no project means there is no `ThemeManager` to ask, so the menu is empty.
        if (e == null) return EMPTY_ARRAY;

        Project project = e.getProject();
        if (project == null) return EMPTY_ARRAY;

        // `nonNull` removes themes rejected by `createEditThemeVariablesAction`. For example, with
        // three themes where one has no variables file, this array has 2 entries and the menu has
        // 4 items.
        AnAction[] nodeActions = StreamEx.of(ThemeManager.getInstance(project)
                .getThemesFilesInfo())
                .map(this::createEditThemeVariablesAction)
                .nonNull()
                .toArray(EditThemeVariablesAction.class);

        // When no theme qualifies, the shared array is returned directly and no merged array is
        // built.
        return nodeActions.length == 0
                ? staticActions
                : ArrayUtil.mergeArrays(staticActions, nodeActions);
    }

    @Nullable
    private EditThemeVariablesAction createEditThemeVariablesAction(@NotNull ThemeManager.ThemeFilesInfo themeFilesInfo) {
        String themeName = themeFilesInfo.getThemeName();
        PsiFile[] files = themeFilesInfo.getThemeVariablesFiles();
        // Exactly one variables file gives an action. Zero files, or two or more, gives a warning
        // and null.
        switch (files.length) {
            case 0:
                log.warn("The file with variables for the theme '" + themeName + "' was not found.");
                return null;
            case 1:
                return new EditThemeVariablesAction(themeName, files[0]);
            default:
                log.warn("For the theme '" + themeName + "' found several files with variables.");
                return null;
        }
    }
}
