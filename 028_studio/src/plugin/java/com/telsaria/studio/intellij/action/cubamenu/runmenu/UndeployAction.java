/*
 * Menu action that asks ProjectControl to undeploy the project and shows a success notification
 * once the task callback reports success.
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

public class UndeployAction extends CubaProjectAction {

    public UndeployAction() {
        super(AppResourceBundle.message("ToolsPanel.undeploy"), CubaIcons.Build.Undeploy);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The notification is shown from the callback's onSuccess, so it follows the task's
        // completion rather than the return of this call.
        ProjectControl.getInstance(project).undeployProject(new TaskCallback() {
            @Override
            public void onSuccess() {
                CubaNotificationsManager.showSuccessfulOperationNotification(MainResourceBundle.message("SuccessfulMsg.undeployed"), project);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Like deploy, undeploy is disabled everywhere while ProjectControl reports the application as
     * running, so it only acts when the application is stopped.
     */
    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return ProjectControl.getInstance(project).isRunning();
    }
}
