/*
 * Menu action that asks ProjectControl to hot-deploy the project and reports success through a
 * notification raised from the task callback.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class HotDeployAction extends CubaProjectAction {

    public HotDeployAction() {
        // Only an icon goes to the superclass, whereas the deploy and undeploy actions also pass a
        // caption from AppResourceBundle.
        super(CubaIcons.Build.HotDeploy);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectControl.getInstance(project).hotdeployProject(new TaskCallback() {
            @Override
            public void onSuccess() {
                CubaNotificationsManager.showSuccessfulOperationNotification(MainResourceBundle.message("SuccessfulMsg.hotdeployed"), project);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * This is the inverse of the deploy and undeploy checks. Hot deploy is disabled everywhere
     * unless ProjectControl reports the application as running.
     */
    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return !ProjectControl.getInstance(project).isRunning();
    }
}
