/*
 * Opens one theme's variables file in an editor; its enable checks accept a selected file from the
 * web-themes module in the project tree, or a selected themes node in the tree view.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class EditThemeVariablesAction extends CubaThemesAction {
    /**
     * The file opened when the action runs, fixed by the constructor.
     */
    private PsiFile variablesFile;

    public EditThemeVariablesAction(String theme, PsiFile variablesFile) {
        // The label fills the bundle message with the capitalized theme name, e.g. "hover" becomes
        // "Hover".
        super(CubaTreeBundle.message("Actions.themes.themesGroup.themeVariables.text", StringUtil.capitalize(theme)));
        this.variablesFile = variablesFile;
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, new CubaModule[]{CubaModule.WEB_THEMES});
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The second argument gives the opened editor focus.
        FileEditorManager.getInstance(project).openFile(variablesFile.getVirtualFile(), true);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // BGT runs update checks on a background thread rather than the event dispatch thread.
        return ActionUpdateThread.BGT;
    }
}
