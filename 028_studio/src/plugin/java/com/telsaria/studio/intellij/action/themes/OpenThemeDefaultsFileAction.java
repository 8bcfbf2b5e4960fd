/*
 * Reveals the variables file of each selected theme. The action is enabled only in the CUBA tree
 * when ThemeSection nodes are selected, and is disabled in the project tree, the editor and action
 * search. When run, it maps every selected ThemeSection node to the file ThemeManager returns for
 * the node's directory. It then asks the IDE view to select that file rather than open it in an
 * editor.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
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

public class OpenThemeDefaultsFileAction extends CubaProjectAction {
    public OpenThemeDefaultsFileAction() {
        super(CubaTreeBundle.message("Actions.themes.openVariablesFile"), CubaIcons.Cuba);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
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
        // requireNonNull fails with a NullPointerException when the event carries no IDE view.
        IdeView ideView = Objects.requireNonNull(e.getData(LangDataKeys.IDE_VIEW));
        ThemeManager themeManager = ThemeManager.getInstance(project);

        // Each selected node yields one selectElement call, so selecting two themes selects both
        // files in turn.
        StreamEx.of(CubaActionUtil.getSpecifySelectedNodes(e, ThemeSection.class))
                .map(themeSection -> {
                    // The node value is expected to be the theme's directory.
                    PsiDirectory themeDirectory = themeSection.getValue();
                    return themeManager.getThemeVariablesFile(themeDirectory);
                })
                .forEach(ideView::selectElement);
    }
}
