/*
 * Opens the WAR settings dialog for the project from the CUBA tree. The action is never enabled
 * from the project tree or the editor. In the CUBA tree, it is enabled only when
 * CubaActionUtil.isOneOfNodesSelected reports a WarSubSection node for the event. It also carries
 * the ProjectSyncRequired marker. Its update checks run on the event dispatch thread.
 */
package com.telsaria.studio.intellij.action.deployment;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.cubatree.deployment.WarSubSection;
import com.telsaria.studio.intellij.ui.deployment.WarSettingsDialog;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaWarSettingsAction extends CubaProjectAction implements ProjectSyncRequired {

    /**
     * ID is a public constant under which this action can be referred to elsewhere.
     */
    public final static String ID = "cubaWarSettingsAction";

    public CubaWarSettingsAction() {
        super(CubaTreeBundle.message("Actions.deployment.war"), CubaIcons.Menu.DeploymentWar);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // This is the only context whose result depends on the selection.
        return CubaActionUtil.isOneOfNodesSelected(e, WarSubSection.class);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // A new dialog is built for each invocation and shown at once.
        new WarSettingsDialog(project).show();
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
