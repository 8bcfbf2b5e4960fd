/*
 * Adds an action that opens the uber JAR deployment settings dialog, usable only from the CUBA
 * tree when an uber JAR deployment node is selected.
 */
package com.telsaria.studio.intellij.action.deployment;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.deployment.UberJarSubSection;
import com.telsaria.studio.intellij.ui.deployment.UberJarSettingsDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaUberJarSettingsAction extends CubaProjectAction {

    public static final String ID = "cubaUberJarSettingsAction";

    public CubaUberJarSettingsAction() {
        super(CubaTreeBundle.message("Actions.deployment.uberjar"),
                CubaIcons.Tree.DeploymentJar);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Always false, so the action is disabled when triggered from the standard project tree.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled only when the current selection includes an UberJarSubSection node; any other
        // selection leaves it disabled.
        return CubaActionUtil.isOneOfNodesSelected(e, UberJarSubSection.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        UberJarSettingsDialog uberJarSettingsDialog = new UberJarSettingsDialog(project);
        // The dialog's result is not read here; nothing else happens after it closes.
        uberJarSettingsDialog.show();
    }

}
