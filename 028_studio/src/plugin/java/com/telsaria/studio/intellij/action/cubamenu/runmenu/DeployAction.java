/*
 * Menu action that asks ProjectControl to deploy the project and shows a success notification when
 * the task callback reports success.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class DeployAction extends CubaProjectAction {

    public DeployAction() {
        super(AppResourceBundle.message("ToolsPanel.deploy"), CubaIcons.Build.Deploy);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Deployment is handed to ProjectControl together with a callback. The success
        // notification is raised from onSuccess when the task reports completion, not inline when
        // this method returns.
        ProjectControl.getInstance(project).deployProject(new TaskCallback() {
            @Override
            public void onSuccess() {
                CubaNotificationsManager.showSuccessfulOperationNotification(MainResourceBundle.message("SuccessfulMsg.deployed"), project);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Deploy is disabled everywhere while ProjectControl reports the application as running, so it
     * can only be used when the application is stopped.
     */
    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return ProjectControl.getInstance(project).isRunning();
    }
}
