/*
 * Opens one theme's variables file in the editor. The file is fixed when the action is built, and
 * the menu text carries the theme name capitalized.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class EditThemeVariablesAction extends CubaThemesAction {

    /**
     * The file is held for the action's lifetime, so a change to the theme files needs a new
     * action. CubaThemesGroup creates fresh ones on each getChildren call.
     */
    private PsiFile variablesFile;

    public EditThemeVariablesAction(String theme, PsiFile variablesFile) {
        // StringUtil.capitalize turns "halo" into "Halo" before it is placed in the bundle
        // message.
        super(
                CubaTreeBundle.message("Actions.themes.themesGroup.themeVariables.text",
                        StringUtil.capitalize(theme)
                )
        );
        this.variablesFile = variablesFile;
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.WEB_THEMES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The true flag asks the editor manager to focus the opened file.
        FileEditorManager.getInstance(project).openFile(variablesFile.getVirtualFile(), true);
    }
}
