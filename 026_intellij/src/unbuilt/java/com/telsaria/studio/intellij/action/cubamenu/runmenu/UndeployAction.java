/*
 * Asks ProjectControl to undeploy the project, passing a callback that receives an error message.
 * On error, once the focus data context resolves, an error notification is posted on the event
 * dispatch thread to the deploy tab of the tools panel. It is titled with the undeploy caption and
 * offers a wrapped action that shows the run console. The action is reported for disabling while
 * the application is running.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.toolwindow.ToolWindowNotification;
import com.telsaria.studio.intellij.toolwindow.ToolsPanel;
import com.intellij.ide.DataManager;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class UndeployAction extends CubaProjectAction {
    public UndeployAction() {
        super(AppResourceBundle.message("ToolsPanel.undeploy"), CubaIcons.Build.Undeploy);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectControl projectControl = ProjectControl.getInstance(project);
        // The notification waits for the focus data context to resolve successfully but does not
        // use its value. invokeLater then puts the notify call on the event dispatch thread.
        projectControl.undeployProject(errorMsg ->
                DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(context ->
                        ApplicationManager.getApplication().invokeLater(() ->
                            Notifications.Bus.notify(new ToolWindowNotification(
                                ToolsPanel.DEPLOY_TAB,
                                AppResourceBundle.message("ToolsPanel.undeploy"),
                                errorMsg,
                                NotificationType.ERROR,
                                EmptyAction.wrap(ShowRunConsoleAction.getInstance())
                            ), project)
                        )));
    }

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Returns true, the disabling case, whenever ProjectControl reports the application
        // running, matching DeployAction.
        return ProjectControl.getInstance(project).isRunning();
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
