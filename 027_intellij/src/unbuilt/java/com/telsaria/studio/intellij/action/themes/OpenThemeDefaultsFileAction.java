/*
 * Handles theme nodes in the CUBA tree. The action is enabled only there, and only when a
 * ThemeSection node is selected. It is switched off in the project tree, the editor and action
 * search. On use it takes every selected ThemeSection node and treats the node's value as the
 * theme's directory. It asks `ThemeManager` for that theme's variables file and selects the file
 * in the current IDE view.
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

/**
 * Selects the variables files of the theme nodes selected in the CUBA tree.
 */
public class OpenThemeDefaultsFileAction extends CubaProjectAction {
    public OpenThemeDefaultsFileAction() {
        super(CubaTreeBundle.message("Actions.themes.openVariablesFile"), CubaIcons.Menu.Cuba);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // The other three enablement checks always return false, so this is the only place the
        // action can appear.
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
        // The action cannot run without an IDE view, and `requireNonNull` throws if the event
        // carries none.
        IdeView view = Objects.requireNonNull(e.getData(LangDataKeys.IDE_VIEW));
        ThemeManager themeManager = ThemeManager.getInstance(project);
        // The cast assumes each selected ThemeSection node holds a `PsiDirectory`. One file is
        // selected per node, in the order the nodes are returned.
        StreamEx.of(CubaActionUtil.getSpecifySelectedNodes(e, ThemeSection.class))
                .map(node -> themeManager.getThemeVariablesFile((PsiDirectory) node.getValue()))
                .forEach(view::selectElement);
    }
}
