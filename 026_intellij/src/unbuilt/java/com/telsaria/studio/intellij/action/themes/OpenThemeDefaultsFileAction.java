/*
 * Takes the user from selected theme sections in the Cuba tree to each theme's variables file. The
 * action is enabled only while a ThemeSection node is selected there. When run, it asks
 * ThemeManager for each section's file and selects it in the current IDE view.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemeSection;
import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class OpenThemeDefaultsFileAction extends CubaProjectAction {

    public OpenThemeDefaultsFileAction() {
        super(message("Actions.themes.openVariablesFile"), CubaIcons.Menu.Cuba);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Because the project tree, editor and action search all return false, only a Cuba tree
        // selection can lead to doActionPerformed.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemeSection.class);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // If the event carries no IDE view, this fails fast with a NullPointerException rather
        // than doing nothing.
        IdeView ideView = Objects.requireNonNull(e.getData(LangDataKeys.IDE_VIEW));
        ThemeManager themeManager = ThemeManager.getInstance(project);

        // Each selected section's value must be a PsiDirectory or the cast throws, and every
        // selected section produces its own selectElement call.
        StreamEx.of(CubaActionUtil.getSpecifySelectedNodes(e, ThemeSection.class))
                .map(section -> themeManager.getThemeVariablesFile((PsiDirectory) section.getValue()))
                .forEach(ideView::selectElement);
    }
}
