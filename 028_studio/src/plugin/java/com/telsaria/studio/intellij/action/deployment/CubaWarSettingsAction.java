/*
 * Adds an action that opens the WAR deployment settings dialog, usable only from the CUBA tree
 * when a WAR deployment node is selected.
 */
package com.telsaria.studio.intellij.action.deployment;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.deployment.WarSubSection;
import com.telsaria.studio.intellij.ui.deployment.WarSettingsDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaWarSettingsAction extends CubaProjectAction {

    public static final String ID = "cubaWarSettingsAction";

    public CubaWarSettingsAction() {
        super(CubaTreeBundle.message("Actions.deployment.war"),
                CubaIcons.Tree.DeploymentWar);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Always false, so the action is disabled when triggered from the standard project tree.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled only when the current selection includes a WarSubSection node; any other
        // selection leaves it disabled.
        return CubaActionUtil.isOneOfNodesSelected(e, WarSubSection.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        WarSettingsDialog warSettingsDialog = new WarSettingsDialog(project);
        // The dialog's result is not read here; nothing else happens after it closes.
        warSettingsDialog.show();
    }

}
